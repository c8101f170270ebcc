package ru.cn.ad;

/** The content the mid-rolls run over, while it plays. */
public interface ContentProgress {

    /** Whether an ad may stop this content (a blocking ad), e.g. a recording but not live TV. */
    boolean allowBlocking();
}
