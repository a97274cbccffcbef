package com.norvatia.ml.nlp.textprocessor;

import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.util.Utils;

/**
 * This class is used for all types preprocessing an each sentence. These operations contains Sentence parsing,
 * Tokenization, POS tagging, Lemmatization and Chunking.
 * 
 * @see SentenceDetector
 * @see Tokenizer
 * @see POSTagger
 * @see Lemmatizer
 * @see Chunker
 * 
 *
 */
public class TextProcessor {

  /**
   * Fields that were not requested on the builder stay null.
   */
  private String tokens[];
  private String posTags[];
  private String lemmas[];
  private String chunks[];
  private String sentence;
  private String parsedSentence;

  // No need of an external constructor.
  private TextProcessor() {
  }

  public String[] getTokens() {
    return tokens;
  }

  protected void setTokens(String[] tokens) {
    this.tokens = tokens;
  }

  public String[] getPOSTags() {
    return posTags;
  }

  protected void setPOSTags(String[] posTags) {
    this.posTags = posTags;
  }

  public String[] getLemmas() {
    return lemmas;
  }

  protected void setLemmas(String[] lemmas) {
    this.lemmas = lemmas;
  }

  public String getInputSentence() {
    return sentence;
  }

  protected void setInputSentence(String sentence) {
    this.sentence = sentence;
  }

  public String getParsedSentence() {
    return parsedSentence;
  }

  protected void setParsedSentence(String parsedSentence) {
    this.parsedSentence = parsedSentence;
  }

  public String[] getChunks() {
    return chunks;
  }

  protected void setChunks(String[] chunks) {
    this.chunks = chunks;
  }

  /**
   * Set the sentence for processing a text.
   * 
   * @param sentence
   * @return
   * @throws MLException
   */
  public static TextProcessorBuilder setText(String sentence) throws MLException {
    // Rejected with BAD_REQUEST before any builder exists.
    if (!Utils.hasValue(sentence)) {
      throw new MLException(StatusCode.BAD_REQUEST, "Input sentence to TextProcessor should not be empty", null);

    }
    return new TextProcessorBuilder(sentence);
  }

  public static class TextProcessorBuilder {
    private String tokens[];
    private String posTags[];
    private String lemmas[];
    private String chunks[];
    private String parsedSentence;
    private String sentence;

    private TextProcessorBuilder(String sentence) {
      this.sentence = sentence;
    }

    /**
     * Tokenize an input text (Basically splitting a text and adding them to a list).
     * 
     * @return TextProcessorBuilder
     * @throws MLException
     */
    public TextProcessorBuilder doTokenization() throws MLException {
      tokens = Tokenizer.getTokens(sentence);
      return this;
    }

    /**
     * Tokenize an input text by splitting with the given input regex
     * 
     * @return TextProcessorBuilder
     */
    public TextProcessorBuilder doTokenization(String regex) {
      // Replaces tokens without clearing existing tags or lemmas, so call it before doPOS.
      // String.split drops trailing empty strings.
      tokens = sentence.split(regex);
      return this;
    }

    /**
     * Enable POS tagging
     * 
     * @return
     * @throws MLException
     */
    public TextProcessorBuilder doPOS() throws MLException {
      if (tokens == null) {
        // POS tagging needs the tokens, so tokenize by default.
        doTokenization();
      }

      // Always re-tags, even if tags already exist.
      posTags = POSTagger.getPOSTags(tokens);
      return this;
    }

    /**
     * Enable lemmatization for an input text.
     * 
     * @return
     * @throws MLException
     */
    public TextProcessorBuilder doLemmatization() throws MLException {
      if (tokens == null) {
        doTokenization();
      }

      // Reuses existing tags, which are stale if tokens were replaced after doPOS.
      if (posTags == null) {
        doPOS();
      }

      lemmas = Lemmatizer.lemmatize(tokens, posTags);
      return this;
    }

    /**
     * Enable chunking of the tokens of a text.
     * 
     * @return
     * @throws MLException
     */
    public TextProcessorBuilder doChunking() throws MLException {
      if (tokens == null) {
        doTokenization();
      }

      if (posTags == null) {
        doPOS();
      }

      chunks = Chunker.chunk(tokens, posTags);
      return this;
    }

    /**
     * Does a sentence parsing for the set text.
     * 
     * @return
     * @throws MLException
     */
    public TextProcessorBuilder doSentenceParsing() throws MLException {
      // Works on the raw sentence and is independent of the token steps.
      parsedSentence = SentenceDetector.doSentenceParsing(sentence);
      return this;
    }

    /**
     * This builds and returns the TextProcessor Class that has just passed the procedures that it has been enabled.
     * 
     * @return TextProcessor
     */
    public TextProcessor process() {
      // Arrays are handed over as they are, so results from the same builder share them.
      TextProcessor textProcessorResult = new TextProcessor();
      textProcessorResult.setInputSentence(this.sentence);
      textProcessorResult.setTokens(tokens);
      textProcessorResult.setPOSTags(posTags);
      textProcessorResult.setLemmas(lemmas);
      textProcessorResult.setChunks(chunks);
      textProcessorResult.setParsedSentence(parsedSentence);

      return textProcessorResult;
    }

  }
}
