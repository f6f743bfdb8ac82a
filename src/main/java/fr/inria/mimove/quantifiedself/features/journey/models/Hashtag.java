package fr.inria.mimove.quantifiedself.features.journey.models;

/**
 * A row of the hashtags table: a hashtag name given to an experiment.
 */
public class Hashtag {
    private long id;
    private String experimentId;
    private String hashtag_name;

    public void setId(long id) {
        this.id = id;
    }

    public void setExperimentId(String experimentId) {
        this.experimentId = experimentId;
    }

    public void setHashtag_name(String hashtag_name) {
        this.hashtag_name = hashtag_name;
    }
}
