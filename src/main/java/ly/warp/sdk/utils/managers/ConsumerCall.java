package ly.warp.sdk.utils.managers;

/**
 * The consumer fetch that ConsumerHandler handles; it holds nothing.
 */
class ConsumerCall {
}
