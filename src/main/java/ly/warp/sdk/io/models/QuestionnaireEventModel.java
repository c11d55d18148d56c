package ly.warp.sdk.io.models;

/** An event of the questionnaire page: its name and, for a new tag, the tag. */
public class QuestionnaireEventModel {

    private String name;
    /**
     * Null unless set. WarpViewActivity's closeArtwork check reads only the name.
     */
    private String parameter;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getParameter() {
        return parameter;
    }

    public void setParameter(String parameter) {
        this.parameter = parameter;
    }
}
