package com.norvatia.ml.nlp.textprocessor;

import com.norvatia.ml.wrapper.exception.MLException;

import opennlp.tools.tokenize.TokenizerME;

/**
 * Find the list of tokens from an input text.
 * 
 *
 */
public class Tokenizer {

  /**
   * This will return the tokens of the sentence.
   * 
   * @param sentence
   * @return String[]
   * @throws MLException
   */
  protected static String[] getTokens(String sentence) throws MLException {
    // A new TokenizerME is built on every call; only the model from NLPModelLoader is shared.
    TokenizerME tokenizerME = new TokenizerME(NLPModelLoader.getInstance().getTokenizerModel());
    return tokenizerME.tokenize(sentence);
  }
}
