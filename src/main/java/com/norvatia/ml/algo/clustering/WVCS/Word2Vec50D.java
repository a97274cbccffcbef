package com.norvatia.ml.algo.clustering.WVCS;

import com.norvatia.ml.nlp.word2vec.Word2Vec;
import com.norvatia.ml.wrapper.exception.MLException;

/**
 * The 50-dimension word vectors of the clustering algorithms, from the resource folder's vector
 * file.
 */
public class Word2Vec50D {

    public static void init() throws MLException {
        Word2Vec.init();
    }

    /**
     * @return the average vector of the text's known words, or null when none is known
     */
    public static double[] getVector(String text) throws MLException {
        return Word2Vec.getVector(text);
    }
}
