package com.norvatia.ml.nlp.util;

import com.norvatia.ml.wrapper.conf.ConfManager;

import java.io.File;

/**
 * Data files of the NLP helpers, in the resource folder.
 */
public class NLPFiles {

    /**
     * "title,score" lines; titles are lower case with words joined by "_".
     */
    public static final String WIKI_TITLE_PATH = ConfManager.getResourceDirPath() + File.separator + "keywords" + File.separator + "wiki_titles.txt";

    /**
     * "Parent &amp; Tag,child,child" lines.
     */
    public static final String COMMON_TAGS_FILE_PATH = ConfManager.getResourceDirPath() + File.separator + "keywords" + File.separator + "common_tags.txt";

    /**
     * Word vectors in GloVe text format, "word v1 … v50".
     */
    public static final String WORD_VECTORS_PATH = ConfManager.getResourceDirPath() + File.separator + "word2vec" + File.separator + "vectors.50d.txt";

    public static final String STOP_WORDS_PATH = ConfManager.getResourceDirPath() + File.separator + "stopwords" + File.separator + "stopwords.txt";
}
