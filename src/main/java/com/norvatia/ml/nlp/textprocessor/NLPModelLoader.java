/*
 * Loads six English OpenNLP models lazily through one shared loader and caches each after its
 * first successful read. Every getter locks the instance, checks its field and, when the field is
 * empty, calls load with the resource name and the model class's InputStream constructor. load
 * opens the classpath resource, turns a missing resource or a read failure into an MLException,
 * and closes the stream. A failed load leaves the field null, so the next call tries again.
 */
package com.norvatia.ml.nlp.textprocessor;

import com.norvatia.ml.wrapper.exception.MLException;

import java.io.IOException;
import java.io.InputStream;

import opennlp.tools.chunker.ChunkerModel;
import opennlp.tools.lemmatizer.LemmatizerModel;
import opennlp.tools.parser.ParserModel;
import opennlp.tools.postag.POSModel;
import opennlp.tools.sentdetect.SentenceModel;
import opennlp.tools.tokenize.TokenizerModel;

/**
 * Loads each English OpenNLP model once, from the root of the model jar that serves it. The
 * models are thread-safe and shared; the ME classes around them are built per call.
 */
public class NLPModelLoader {

    private static NLPModelLoader instance;

    private TokenizerModel tokenizerModel;
    private POSModel posTaggerModel;
    private LemmatizerModel lemmatizerModel;
    private ChunkerModel chunkerModel;
    private SentenceModel sentenceModel;
    private ParserModel parserModel;

    private NLPModelLoader() {
    }

    /**
     * The class-level lock keeps two threads from building separate instances on the first call.
     */
    public static synchronized NLPModelLoader getInstance() {
        if (instance == null) {
            instance = new NLPModelLoader();
        }
        return instance;
    }

    /**
     * This is its own interface because the model constructors throw IOException, which
     * java.util.function.Function cannot declare.
     */
    @FunctionalInterface
    private interface ModelReader<T> {
        T read(InputStream in) throws IOException;
    }

    private static <T> T load(String resource, ModelReader<T> reader) throws MLException {
        // The leading slash makes the lookup absolute, from the classpath root rather than from
        // this class's package.
        try (InputStream in = NLPModelLoader.class.getResourceAsStream("/" + resource)) {
            if (in == null) {
                // A missing resource is reported with no cause because no exception was thrown.
                throw new MLException("NLP model " + resource + " is not on the classpath", null);
            }
            return reader.read(in);
        }
        catch (IOException e) {
            throw new MLException("Cannot load NLP model " + resource, e);
        }
    }

    /**
     * All getters share the instance lock, so a call for one model waits while another model is
     * loading.
     */
    public synchronized TokenizerModel getTokenizerModel() throws MLException {
        if (tokenizerModel == null) {
            tokenizerModel = load("en-token.bin", TokenizerModel::new);
        }
        return tokenizerModel;
    }

    public synchronized POSModel getPosTaggerModel() throws MLException {
        if (posTaggerModel == null) {
            posTaggerModel = load("en-pos-maxent.bin", POSModel::new);
        }
        return posTaggerModel;
    }

    public synchronized LemmatizerModel getLemmatizerModel() throws MLException {
        if (lemmatizerModel == null) {
            lemmatizerModel = load("opennlp-en-ud-ewt-lemmas-1.3-2.5.4.bin", LemmatizerModel::new);
        }
        return lemmatizerModel;
    }

    public synchronized ChunkerModel getChunkerModel() throws MLException {
        if (chunkerModel == null) {
            chunkerModel = load("en-chunker.bin", ChunkerModel::new);
        }
        return chunkerModel;
    }

    public synchronized SentenceModel getSentenceModel() throws MLException {
        if (sentenceModel == null) {
            sentenceModel = load("en-sent.bin", SentenceModel::new);
        }
        return sentenceModel;
    }

    public synchronized ParserModel getParserModel() throws MLException {
        if (parserModel == null) {
            parserModel = load("en-parser-chunking.bin", ParserModel::new);
        }
        return parserModel;
    }
}
