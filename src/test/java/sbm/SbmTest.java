/*
 * Exercises Sbm through its public calls under Robolectric, recording listener events as strings
 * and comparing them with the lists an utterance should produce. Inputs are built from seeded
 * quiet noise and 440 Hz tones, fed to detect in fixed-size pieces. The tests cover start, audio
 * and end events, the noise-reduced stream, parameter loading and its errors, stopping, and the
 * order of open, detect and close.
 */
package sbm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SbmTest {
    /**
     * At 16 kHz this is 0.1 s, so 8000 samples make five buffers and 16000 make ten.
     */
    private static final int BUFFER = 1600;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Fixed seed, so the noise, and with it the expected events, are identical on every run.
     */
    private final Random random = new Random(7);

    /** Records the listener's events in order; audio buffers as their lengths. */
    private static class Recorder implements Sbm.OnSbmDetectListener {
        final List<String> events = new ArrayList<String>();
        final List<short[]> noise = new ArrayList<short[]>();

        public void onDetectStartPoint() {
            events.add("start");
        }

        public void onDetectEndPoint(int byteSize) {
            events.add("end:" + byteSize);
        }

        public void onDetectAudioData(short[] data) {
            events.add("audio:" + data.length);
        }

        public void onNoiseReductionData(short[] data) {
            // Cloned so the stored copy keeps its values even if the passed array is written to
            // afterwards.
            noise.add(data.clone());
        }
    }

    /**
     * Each call makes a new four-byte file in the rule's folder, which the rule deletes after the
     * test.
     */
    private String detectionFile() throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), new byte[] {1, 2, 3, 4});
        return file.getPath();
    }

    private Sbm open(boolean useMmse, Recorder recorder) throws Exception {
        return open(useMmse, recorder, BUFFER);
    }

    /**
     * The listener is attached before open, the same order the example uses.
     */
    private Sbm open(boolean useMmse, Recorder recorder, int bufferSize) throws Exception {
        Sbm sbm = Sbm.createInstance(detectionFile(), 0, useMmse, bufferSize);
        sbm.setOnSbmDetectListener(recorder);
        sbm.open();
        return sbm;
    }

    /** Quiet noise of even samples, far under the 45 dB threshold. */
    private short[] noise(int samples) {
        short[] data = new short[samples];
        for (int i = 0; i < samples; i++) {
            // nextInt(21) gives 0 to 20, so samples are even values from -20 to 20; being even
            // lets the MMSE test halve them exactly.
            data[i] = (short) (random.nextInt(21) * 2 - 20);
        }
        return data;
    }

    private static short[] tone(int samples, int amplitude) {
        short[] data = new short[samples];
        for (int i = 0; i < samples; i++) {
            // A 440 Hz sine sampled at 16 kHz with the given peak amplitude.
            data[i] = (short) (amplitude * Math.sin(2 * Math.PI * 440 * i / 16000));
        }
        return data;
    }

    private static void feed(Sbm sbm, short[]... parts) throws Exception {
        feedInPieces(sbm, BUFFER, parts);
    }

    private static void feedInPieces(Sbm sbm, int piece, short[]... parts) throws Exception {
        for (short[] part : parts) {
            for (int offset = 0; offset < part.length; offset += piece) {
                // copyOfRange zero-pads past the end of part, so every call receives exactly piece
                // samples.
                sbm.detect(Arrays.copyOfRange(part, offset, offset + piece));
            }
        }
    }

    /** The events of one utterance that emits the given number of full buffers. */
    private static List<String> utterance(int buffers) {
        List<String> events = new ArrayList<String>();
        events.add("start");
        for (int i = 0; i < buffers; i++) {
            events.add("audio:" + BUFFER);
        }
        // Byte count of 16-bit samples: 13 buffers give 13 * 1600 * 2 = 41600.
        events.add("end:" + buffers * BUFFER * 2);
        return events;
    }

    @Test
    public void openSetsTheOutputAndRefusesAMissingFileOrASecondOpen() throws Exception {
        Sbm plain = open(false, new Recorder());
        // Open is expected to set VAD:Output from the MMSE flag and to refuse a second call.
        assertEquals("OBS_WAV", plain.getStringParameter("VAD:Output"));
        assertThrows(IllegalStateException.class, plain::open);
        assertEquals("MMSE_WAV", open(true, new Recorder()).getStringParameter("VAD:Output"));

        Sbm missing = Sbm.createInstance(new File(folder.getRoot(), "none.bin").getPath(), 0, false, BUFFER);
        // A missing file is reported by open, not by createInstance.
        assertThrows(FileNotFoundException.class, missing::open);
    }

    @Test
    public void detectReportsEachUtteranceWithItsSpeechBuffers() throws Exception {
        Recorder recorder = new Recorder();
        Sbm sbm = open(false, recorder);
        // Half a second of noise, then tone, gap, tone and trailing noise of one second each.
        feed(sbm, noise(8000), tone(16000, 8000), noise(16000), tone(16000, 8000), noise(16000));

        // 100 tone frames and the 30 frames of the gap: 13 buffers each
        List<String> expected = utterance(13);
        expected.addAll(utterance(13));
        assertEquals(expected, recorder.events);

        // a buffer of 1000 samples splits into six whole blocks and one of 40 samples
        Recorder odd = new Recorder();
        feedInPieces(open(false, odd, 1000), 1000, tone(16000, 8000));
        // Sixteen pieces and no trailing silence give a start event plus 16 audio events and no
        // end, built as 17 copies with the first replaced.
        List<String> oddExpected = new ArrayList<String>(Collections.nCopies(17, "audio:1000"));
        oddExpected.set(0, "start");
        assertEquals(oddExpected, odd.events);
    }

    @Test
    public void mmseHandsOnTheNoiseReducedStream() throws Exception {
        Recorder recorder = new Recorder();
        Sbm sbm = open(true, recorder);
        short[] quiet = noise(8000);
        short[] loud = tone(16000, 8000);
        feed(sbm, quiet, loud);

        // One noise-reduced buffer per detect call: 5 quiet buffers plus 10 tone buffers.
        assertEquals(15, recorder.noise.size());
        for (short[] buffer : recorder.noise) {
            assertEquals(BUFFER, buffer.length);
        }
        short[] halved = new short[BUFFER];
        for (int i = 0; i < BUFFER; i++) {
            halved[i] = (short) (quiet[i] / 2);
        }
        // The first quiet buffer is expected back at half amplitude, which is exact because the
        // noise values are even.
        assertTrue(Arrays.equals(halved, recorder.noise.get(0)));
        // Index 5 is the first tone buffer, which is expected to pass through unchanged.
        assertTrue(Arrays.equals(Arrays.copyOf(loud, BUFFER), recorder.noise.get(5)));
    }

    @Test
    public void parameterFileSetsTheValuesThatDetectionFollows() throws Exception {
        Recorder recorder = new Recorder();
        Sbm sbm = open(false, recorder);
        File params = folder.newFile("sbm.params");
        // A comment, a blank line and an unknown key sit among real settings and must load without
        // error; the comment's non-ASCII text exercises UTF-8 reading.
        Files.write(params.toPath(), ("# 設定\n\nUnknown:Key = 1\nSBM:MaxGap = 5\n"
                + "VAD:Threshold = 60.0\nFE:ShiftPts = 80\n").getBytes(StandardCharsets.UTF_8));
        sbm.loadParameterFile(params.getPath());

        assertEquals(5, sbm.GetSBMVariable("SBM:MaxGap"));
        assertEquals(60.0, sbm.getRealParameter("VAD:Threshold"), 0.0);
        assertEquals(80, sbm.getIntParameter("FE:ShiftPts"));

        // a 57 dB tone stays under the threshold; the loud one ends 5 frames of 80 after it
        feed(sbm, noise(8000), tone(16000, 1000), noise(8000), tone(16000, 8000), noise(16000));
        assertEquals(utterance(10), recorder.events);
    }

    @Test
    public void malformedParameterLinesAreNamedInTheError() throws Exception {
        Sbm sbm = open(false, new Recorder());
        // A missing '=', a non-integer value and a non-numeric real value; each error message must
        // end with the offending line.
        for (String line : new String[] {"SBM:MaxGap 5", "SBM:MaxGap = few", "VAD:Threshold = loud"}) {
            Exception e = assertThrows(Exception.class, () -> sbm.loadParameter(new StringReader(line)));
            assertTrue(e.getMessage(), e.getMessage().endsWith(line));
        }
    }

    @Test
    public void stopEndsTheUtteranceAtTheNextDetect() throws Exception {
        Recorder recorder = new Recorder();
        Sbm sbm = open(false, recorder);
        // Five noise buffers and then five tone buffers leave an utterance open.
        feed(sbm, noise(8000), tone(8000, 8000));
        sbm.StopSBM();
        // This buffer only triggers the end: utterance(5) expects no audio event for it, so the
        // end reports 5 * 1600 * 2 = 16000 bytes.
        feed(sbm, tone(BUFFER, 8000));
        assertEquals(utterance(5), recorder.events);
    }

    @Test
    public void detectFailsBeforeOpenAndIsIgnoredAfterClose() throws Exception {
        Recorder recorder = new Recorder();
        Sbm sbm = Sbm.createInstance(detectionFile(), 0, false, BUFFER);
        sbm.setOnSbmDetectListener(recorder);
        // Detecting before open throws, and the message joins a fixed prefix to the engine's last
        // error text.
        Exception e = assertThrows(Exception.class, () -> feed(sbm, tone(BUFFER, 8000)));
        String engineMessage = sbm.GetSBMLastErrorMessage();
        assertFalse(engineMessage.isEmpty());
        assertTrue(e.getMessage().startsWith("区間検出に失敗しました。"));
        assertTrue(e.getMessage().endsWith(engineMessage));

        sbm.open();
        sbm.close();
        // After close, detect and a second close are expected to do nothing, so no events reach
        // the recorder.
        feed(sbm, tone(16000, 8000), noise(8000));
        sbm.close();
        assertTrue(recorder.events.isEmpty());
    }
}
