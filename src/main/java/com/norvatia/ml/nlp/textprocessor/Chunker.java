package com.norvatia.ml.nlp.textprocessor;

import com.norvatia.ml.wrapper.exception.MLException;

import opennlp.tools.chunker.ChunkerME;

/**
 * This is used to find the chunk for a specified token and POS tag.
 * 
 *
 */
public class Chunker {
  protected static String[] chunk(String[] tokens, String[] posTags) throws MLException {
    // Each call builds its own ChunkerME around the shared model, because OpenNLP ME instances
    // hold per-call state. tokens and posTags must have equal length.
    ChunkerME chunker = new ChunkerME(NLPModelLoader.getInstance().getChunkerModel());
    return chunker.chunk(tokens, posTags);
  }
}
