/*
 * Runs the detector end to end on one user WAV file. It builds an Sbm from system properties and
 * registers a listener that prints each event. It then opens the Sbm and loads a parameter file if
 * one is given. Finally it feeds the samples in chunks and closes the Sbm, with the listener set
 * before open and parameters loaded only after it.
 */
package sbm;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The library's example: what an app does with Sbm, on a user's 16 kHz 16-bit mono WAV.
 * Run by the README's command only:
 * mvn -q test -Dtest=SbmExample -Dsbm.file=FILE -Dsbm.audio=WAV [-Dsbm.params=FILE] [-Dsbm.mmse=true]
 */
@RunWith(RobolectricTestRunner.class)
public class SbmExample {
    /**
     * Samples per detect call; at 16 kHz this is 0.1 s of audio.
     */
    private static final int BUFFER = 1600;

    @Test
    public void run() throws Exception {
        // Sends Robolectric's captured Android log output to the console, so log lines appear
        // among the printed events.
        ShadowLog.stream = System.out;
        Sbm sbm = Sbm.createInstance(System.getProperty("sbm.file"), 0,
                Boolean.getBoolean("sbm.mmse"), BUFFER);
        sbm.setOnSbmDetectListener(new Sbm.OnSbmDetectListener() {
            public void onDetectStartPoint() {
                System.out.println("start point");
            }

            public void onDetectEndPoint(int byteSize) {
                System.out.println("end point: " + byteSize + " bytes");
            }

            public void onDetectAudioData(short[] data) {
                System.out.println("speech: " + data.length + " samples");
            }

            public void onNoiseReductionData(short[] data) {
                System.out.println("noise-reduced: " + data.length + " samples");
            }
        });
        sbm.open();
        String params = System.getProperty("sbm.params");
        if (params != null) {
            sbm.loadParameterFile(params);
        }

        byte[] bytes = Files.readAllBytes(Paths.get(System.getProperty("sbm.audio")));
        // Assumes a plain 44-byte WAV header: a 32044-byte file gives (32044 - 44) / 2 = 16000
        // samples.
        short[] samples = new short[(bytes.length - 44) / 2];
        // WAV stores samples little-endian; the wrapped length is cut to whole samples, so an odd
        // trailing byte is dropped.
        ByteBuffer.wrap(bytes, 44, samples.length * 2).order(ByteOrder.LITTLE_ENDIAN)
                .asShortBuffer().get(samples);
        // The last chunk may be short: 16500 samples give ten chunks of 1600 and one of 500.
        for (int offset = 0; offset < samples.length; offset += BUFFER) {
            sbm.detect(Arrays.copyOfRange(samples, offset, Math.min(offset + BUFFER, samples.length)));
        }
        sbm.close();
    }
}
