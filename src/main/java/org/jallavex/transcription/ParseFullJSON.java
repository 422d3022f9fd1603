/*
 * Reads whisper's full JSON output into a Transcription of Sentences, each holding its Tokens and
 * the Words rebuilt from them. parse streams the file, hands each entry of the "transcription"
 * array to processSentence, and passes the previous sentence's end forward so a late start can be
 * pulled back. processSentence widens each entry's offsets to cover all of its tokens, then
 * tokensToWords merges token fragments into words with times and character positions. test1 and
 * test2 walk a parsed Transcription and log timing inconsistencies.
 */
package org.jallavex.transcription;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jallavex.util.EventTimer;

/**
 * Parse and consolidates tokens into words and sentences.
 * <p>
 * Whisper provides word timings, but raw data is tokens; word fragments.
 * All the timings are provided. If there is a gap between matched tokens then a short token is extended to the start of the next one.
 *
 * "transcription": [
 * {
 * "timestamps": {
 * "from": "00:00:00.000",
 * "to": "00:00:05.280"
 * },
 * "offsets": {
 * "from": 0,
 * "to": 5280
 * },
 * "text": " Chapter 1",
 * "tokens": [
 * {
 * "text": " Chapter",
 * "timestamps": {
 * "from": "00:00:00.000",
 * "to": "00:00:00.690"
 * },
 * "offsets": {
 * "from": 0,
 * "to": 690
 * },
 * "id": 8020,
 * "p": 0.860851,
 * "t_dtw": -1
 * },
 * {
 * "text": " 1",
 * "timestamps": {
 * "from": "00:00:00.690",
 * "to": "00:00:03.380"
 * },
 * "offsets": {
 * "from": 690,
 * "to": 3380
 * },
 * "id": 220,
 * "p": 0.801127,
 * "t_dtw": -1
 * },
 * {
 * "text": "[_BEG_]",
 * "timestamps": {
 * "from": "00:00:03.460",
 * "to": "00:00:03.470"
 * },
 * "offsets": {
 * "from": 3460,
 * "to": 3470
 * },
 * "id": 50363,
 * "p": 0.000400,
 * "t_dtw": -1
 * },
 *
 */
public class ParseFullJSON {

    private static final Log log = LogFactory.getLog(ParseFullJSON.class);
    static HashSet<String> nonwords = new HashSet<>();

    /**
     * Splits the text on single spaces into expected words, then joins trimmed token texts until
     * they equal the next expected word. Bracketed tokens such as "[_BEG_]" are dropped, including
     * runs that open with "[" in one token and close with "]" in a later one.
     */
    private static List<Word> tokensToWords(String text, List<Token> tokensList) {
        ArrayList<Word> words = new ArrayList<>();
        String[] warr = text.trim().split(" ");


        String word = "";
        boolean inBracket = false;
        long from = -1;

        for (int x = 0; x < tokensList.size(); x++) {
            Token token = tokensList.get(x);

            String t = token.text.trim();
            // [_BEG_]
            if (t.startsWith("[")) {
                inBracket = true;
            }

            if (inBracket) {
                if (t.endsWith("]"))
                    inBracket = false;
            } else {

                // from is -1 between words, so it takes the start of each word's first token.
                if (from == -1)
                    from = token.from;

                word = word + token.text.trim();

                // Every expected word is already matched, so any further tokens cannot be placed.
                if (warr.length <= words.size()) {
                    log.error("Mismatch in words and tokens: " + text);
                    break;
                }

                long to = token.to;

                // When more than 1 ms of gap follows and the word so far lasts under 100 ms, its
                // end moves to 1 ms before the next token. A word from 690 whose token ends at
                // 750, followed by a token at 900, lasts 60 ms, so to becomes 899; a 150 ms word
                // keeps its gap.
                if (x < tokensList.size() - 1) {
                    Token next = tokensList.get(x + 1);
                    if (next.from - to > 1) {
                        long end = next.from - 1;
                        long gap = (end - to);
                        long duration = to - from;

                        if (duration < 100) {
                            to = end;
                        }
                    }
                }

                String w = warr[words.size()].trim();

                // Fragments " Chap" and "ter" build "Chapter", which matches and closes the word;
                // a partial match waits for more tokens.
                if (word.equals(w)) {
                    // complete word
                    words.add(new Word(from, to, word));
                    word = "";
                    from = -1;
                }
            }
        }

        if (word.length() > 0) {
            log.warn("Expected no remaining word " + text);
        }
        // find start/stop in text.

        int pos = 0;
        // Each search starts at the end of the previous match, so repeated words map to successive
        // occurrences: in " the cat the" the words get 1-4, 5-8 and 9-12. A word that is not found
        // keeps its existing start and end.
        for (Word w : words) {
            String wordText = w.word.trim();
            int index = text.indexOf(wordText, pos);
            if (index == -1) {
                log.warn("Could not find word: " + wordText + " in " + text);
            } else {
                int end = index + wordText.length();
                w.end = end;
                w.start = index;
                pos = end;
            }
        }

        return words;
    }

    /**
     * A tree is built only for one array entry at a time. Throws when the root is not an object,
     * when "transcription" is not an array, or when no sentences are read.
     */
    public static Transcription parse(File f) throws Exception {
        EventTimer evt = new EventTimer();


        JsonFactory jsonFactory = new JsonFactory();
        try (JsonParser jsonParser = jsonFactory.createParser(f)) {
            ObjectMapper objectMapper = new ObjectMapper();
            ArrayList<Sentence> sentences = new ArrayList<>();


            // Ensure the first token is START_OBJECT
            if (jsonParser.nextToken() != JsonToken.START_OBJECT) {
                throw new IllegalStateException("Expected content to be an object");
            }

            while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
                String fieldName = jsonParser.getCurrentName();
                if ("transcription".equals(fieldName)) {
                    if (jsonParser.nextToken() != JsonToken.START_ARRAY) {
                        throw new IllegalStateException("Expected transcriptions to be an array");
                    }

                    // Each entry's end is carried into the next call so processSentence can pull a
                    // late start back to it.
                    long nextFrom = -1;
                    // Iterate over each transcription entry
                    while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
                        if (jsonParser.currentToken() == JsonToken.START_OBJECT) {
                            JsonNode node = objectMapper.readTree(jsonParser);
                            // Process each transcription node
                            Sentence s = processSentence(node, nextFrom);
                            sentences.add(s);
                            nextFrom = s.to;
                        }
                    }
                    // transcription array found and processed
                    break;
                } else {
                    // Other top-level fields are skipped together with their nested content, so
                    // none of it is read as a field of the root.
                    jsonParser.skipChildren();
                }
            }
            if (sentences.size() == 0)
                throw new Exception("No sentences found in transcription");


            Transcription t = new Transcription(sentences);

            log.info(evt.report("Parsed transcription"));

            return t;
        }
    }

    /**
     * If the entry's offsets are 3380-5280 and a token ends at 6000, to becomes 6000. If the
     * previous sentence ended at 5280 and this one starts at 5400, from becomes 5280; an earlier
     * start is kept.
     */
    private static Sentence processSentence(JsonNode node, long expectedFrom) {
        JsonNode offsets = node.get("offsets");
        long to = offsets.get("to").asLong();
        long from = offsets.get("from").asLong();
        String text = node.get("text").asText();

        ArrayNode tokens = (ArrayNode) node.get("tokens");

        ArrayList<Token> tokensList = new ArrayList<>();
        // Iterate over each token
        for (JsonNode token : tokens) {
            JsonNode offset = token.get("offsets");
            long tokenTo = offset.get("to").asLong();
            long tokenFrom = offset.get("from").asLong();

            // for first word, can adjust start time.
            if (tokenFrom < from)
                from = tokenFrom;

            // some sentences end with a first, last token (like a chapter number) that is really late in the sentence
            if (tokenTo > to)
                to = tokenTo;

            String tokenText = token.get("text").asText();
            tokensList.add(new Token(tokenFrom, tokenTo, tokenText));

        }

        if (expectedFrom != -1)
            if (from > expectedFrom) // Fix some sections that use excessive first-word timing
            {
                from = expectedFrom;
            }

        List<Word> words = tokensToWords(text, tokensList);

        Sentence s = new Sentence(from, to, text, words);
        s.tokens = tokensList;

        return s;
    }

    /**
     * For each sentence:
     * a) check for gaps and overlap in time
     * b) check for out-of-sequence time
     * c) check that its words lie within the sentence and are in order
     *
     * @param t the transcription to check
     */
    public static void test1(Transcription t) {
        int gaps = 0;
        long total_gap = 0;
        int errs = 0;


        for (int x = 0; x < t.sentences.size(); x++) {
            Sentence s = t.sentences.get(x);

            Sentence prev = (x > 0) ? t.sentences.get(x - 1) : null;
            Sentence next = x < (t.sentences.size() - 1) ? t.sentences.get(x + 1) : null;
            long msErr = -1; // position of error


            if (prev != null) {
                // Gaps over 1 ms are counted and summed. A start earlier than the previous
                // sentence's start is "Out of order", and a start inside the previous sentence is
                // "Overlap".
                long gap = s.from - prev.to;
                if (gap > 1) // allowing for rounding errors...
                {
                    gaps++;
                    total_gap += gap;
                }
                if (s.from < prev.from) {
                    msErr = s.from;
                    s.setError("Out of order  prev=" + prev + " s=" + s);


                    errs++;
                } else if (s.from < prev.to) {
                    msErr = s.from;

                    s.setError("Overlap");


                    errs++;

                }
            }

            long pos = 0;
            // setError replaces the message, so a sentence keeps only the last problem found.
            // t.find tells whether a stray word time falls in another sentence or in none.
            for (Word w : s.words) {
                if (!s.contains(w.from) || !s.contains(w.to)) {

                    if (w.from < s.from) {
                        s.setError("word start before sentence " + w);
                    }
                    if (w.to > s.to) {
                        s.setError("word end after sentence " + w);
                    }

                    msErr = w.from;
                    // find the sentence.
                    Sentence f = t.find(w.from);
                    if (f == null) {
                        s.setError("word not found in transcription " + w);
                    } else {
                        s.setError("word not found in sentence " + w);

                    }

                }
                if (w.from < pos) {
                    log.error("Out of order word " + pos + " and " + w);
                    msErr = w.from;

                }
                pos = w.from;
            }

            // A sentence with an error is logged together with its neighbours, each shown through
            // inspect around msErr, the last error position recorded.
            if (!s.equals(prev)) {
                if (!s.error.isEmpty()) {
                    if (prev!=null)
                        log.info("p:"+prev.inspect(msErr));
                    log.warn("s:"+s.inspect(msErr));
                    if (next!=null)
                        log.info("n:"+next.inspect(msErr));


                    errs++;
                }
            }

        }
        log.info("Gaps=" + gaps + " total_gap=" + total_gap + " errs=" + errs);

        if (gaps > 0) {
            log.info("Average gap=" + (total_gap / gaps));
        }
    }

    /**
     * Probes every millisecond from 0 to t.to, so a ten-hour book costs 36,000,000 lookups. wnf
     * counts the times where the first getWord call finds nothing, and wnf2 the times the second
     * call, with true, also misses; a sentence's error is set to its latest wnf2 time. A sentence
     * is logged when the scan enters it, if its error is already non-empty at that point.
     */
    public static void test2(Transcription t) {
        Sentence prev = null;
        long wnf = 0;
        long wnf2 = 0;
        long msErr = -1;

        for (long ms = 0; ms < t.to; ms++) {
            Sentence s = t.find(ms);
            if (s == null) {
                log.error("No sentence found for " + ms);

                continue;
            }

            // Sentences without words add to neither count.
            if (s.words.size() == 0)
                continue;

            Word w = s.getWord(ms, false);
            if (w==null)
            {
                wnf++;
                // if nonwords then can be empty.
                w = s.getWord(ms,true);
                if (w==null) {
                    wnf2++;
                    msErr = ms;
                    s.error = " wnf2 " + ms;
                }

            }

            if (!s.equals(prev)) {
                // new sentence.
                if (!s.error.isEmpty()) {
                    log.info(s.inspect(msErr));
                }
                prev = s;
            }

        }

        log.info("wnf=" + wnf + " wnf2=" + wnf2);

    }

    /**
     * Parses one fixed file when it exists, logs its sentence and word counts, and runs both
     * checks.
     */
    public static void main(String[] args) {
        try {
            File f = new File("D:\\oa_library\\books\\Reset.m4b.jf.json");


            if (f.exists()) {
                Transcription t = parse(f);
                log.info("t=" + t + " and " + t.sentences.size() + " wc=" + t.wordcount());

                test1(t);
                test2(t);

            }

            System.out.println("Hello, World!");
        } catch (Exception e) {
            e.printStackTrace();
        }


    }
}
