package com.norvatia.ml.nlp.textprocessor;

import com.norvatia.ml.wrapper.exception.MLException;

import opennlp.tools.lemmatizer.LemmatizerME;

/**
 * Find the lemma for a specific token and given pos tag.
 * 
 *
 */
public class Lemmatizer {
  /**
   * This lemmatizes the tokens with the help of POS tags.
   * 
   * @param tokens
   * @param posTags
   * @return String[]
   * @throws MLException
   */
  protected static String[] lemmatize(String[] tokens, String[] posTags) throws MLException {
    // A new LemmatizerME is built on every call around the shared model. tokens and posTags must
    // be index-aligned, and the result has one lemma per token.
    LemmatizerME lemmatizerME = new LemmatizerME(NLPModelLoader.getInstance().getLemmatizerModel());
    return lemmatizerME.lemmatize(tokens, posTags);
  }
}
