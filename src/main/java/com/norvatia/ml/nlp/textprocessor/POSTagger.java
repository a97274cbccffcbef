package com.norvatia.ml.nlp.textprocessor;

import com.norvatia.ml.wrapper.exception.MLException;

import opennlp.tools.postag.POSTagFormat;
import opennlp.tools.postag.POSTaggerME;

/**
 * Perform POS tagging for text.
 * 
 *
 */
public class POSTagger {
  /**
   * This method tags all the tokens with its respective POS tags (part of speech)
   * 
   * @param tokens
   * @return String[]
   * @throws MLException
   */
  protected static String[] getPOSTags(String[] tokens) throws MLException {
    // A new POSTaggerME is built on every call around the shared model; the result has one tag per
    // token, in the same order.
    POSTaggerME postaggerME = new POSTaggerME(NLPModelLoader.getInstance().getPosTaggerModel(), POSTagFormat.PENN);
    return postaggerME.tag(tokens);
  }
}
