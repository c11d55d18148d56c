package ly.warp.sdk.utils.managers;

/**
 * The consumer fetch that WarplyManagerClosure37x1 handles; it holds nothing.
 */
class WarplyManager$37 {
}
