/*
 * Tests category prediction from word vectors. getCategoryForKeywords returns the categories whose
 * tags are similar enough to the keywords, each with its share of the keywords under
 * "distribution", and clusterKeywordsBasedOnCategory groups keywords by category. addCategory
 * appends a line to the common tags file, and the new category already applies to the next call in
 * the same JVM.
 */
package com.norvatia.ml.nlp.word2vec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvatia.ml.nlp.util.NLPFiles;
import com.norvatia.ml.wrapper.TestService;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class Word2VecTagPredictorTest {

    @BeforeAll
    static void start() throws Exception {
        TestService.start();
    }

    @Test
    void categoriesComeFromTheVectorsAboveTheThreshold() throws Exception {
        JSONArray health = Word2VecTagPredictor.getCategoryForKeywords(Arrays.asList("hospital", "doctor", "nurse"));
        assertEquals(1, health.length(), health.toString());
        assertEquals("Health & Medicine", health.getJSONObject(0).getString("categoryTag"));
        // All three health words fall in one category, so that category's distribution is the
        // whole, 1.0.
        assertEquals(1.0, health.getJSONObject(0).getDouble("distribution"));

        // No tag of any category is similar enough to these words.
        assertEquals(0, Word2VecTagPredictor.getCategoryForKeywords(Arrays.asList("weather", "rain", "unknownword")).length());

        // " bank " comes back trimmed as "bank"; "weather" matches no category and so joins no
        // group, leaving two keys.
        Map<String, List<String>> clusters = Word2VecTagPredictor.clusterKeywordsBasedOnCategory(Arrays.asList("hospital", " bank ", "doctor", "weather"));
        assertEquals(Arrays.asList("hospital", "doctor"), clusters.get("Health & Medicine"));
        assertEquals(Arrays.asList("bank"), clusters.get("Finance & Accounting"));
        assertEquals(2, clusters.size());
    }

    @Test
    void addedCategoryIsWrittenAndUsedAtOnce() throws Exception {
        // Checking that guitar has no category first shows the later match comes from the added
        // line.
        assertEquals(0, Word2VecTagPredictor.getCategoryForKeywords(Arrays.asList("guitar")).length());

        // Each line is a category name followed by its tags, comma separated, the same form the
        // test later finds in the tags file.
        Word2VecTagPredictor.addCategory("Music & Arts,guitar,song");
        Word2VecTagPredictor.addCategory("Sports & Games,football");

        assertEquals("Music & Arts", Word2VecTagPredictor.getCategoryForKeywords(Arrays.asList("guitar")).getJSONObject(0).getString("categoryTag"));
        List<String> lines = Files.readAllLines(Paths.get(NLPFiles.COMMON_TAGS_FILE_PATH));
        assertTrue(lines.contains("Music & Arts,guitar,song") && lines.contains("Sports & Games,football"), lines.toString());
    }
}
