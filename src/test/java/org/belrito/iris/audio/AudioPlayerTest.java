/*
 * Plays a voicemail that the media player refuses and checks that AudioPlayer recovers. The test
 * writes a mu-law WAV file and sets up Robolectric's player to refuse that file but accept it once
 * its header names PCM. It then plays the file through the shared AudioPlayer and reads the
 * rewritten file back.
 */
package org.belrito.iris.audio;

import static org.belrito.iris.app.DemoSession.waitFor;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.belrito.iris.adapter.VoicemailAdapter;
import org.belrito.iris.listener.CallListener;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A mu-law voicemail, which the device's player refuses, is rewritten in place as 16-bit PCM WAV and played. */
    @Test
    public void playsAMuLawVoicemailAsPcm() throws Exception {
        // Each file handed to the player is named by its header at that moment, so the same path
        // maps to "mu-law" before the rewrite and to "pcm" after it.
        DataSource.setFileDescriptorTransform((fd, offset) -> format(fd) == 1 ? "pcm" : "mu-law");
        // Setting the mu-law source throws, and that failure is what starts the conversion.
        ShadowMediaPlayer.addException(DataSource.toDataSource("mu-law"), new IOException("unsupported"));
        // The converted source reports a 500 ms duration and prepares with no delay; the duration
        // check below reads this value back.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("pcm"), new ShadowMediaPlayer.MediaInfo(500, 0));
        // The file is 48 bytes. Its RIFF size of 40 is 48 minus the 8 bytes of "RIFF" and the size
        // field itself. The header gives format 7, one channel, 8000 Hz and 8 bits, followed by a
        // 4-byte data chunk holding four one-byte samples.
        ByteBuffer wav = ByteBuffer.allocate(48).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(40).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 7).putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes()).putInt(4).put(new byte[] {(byte) 0xFF, 0x00, (byte) 0x80, 0x7F});
        File file = folder.newFile("vm1.wav");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(wav.array());
        }
        // The list is thread-safe because the listener may be called off the test thread while
        // waitFor polls it.
        List<String> events = new CopyOnWriteArrayList<>();
        CallListener listener = new CallListener() {
            public void onMediaReset() { }
            public void onMediaReady(VoicemailAdapter.VoicemailViewHolder holder) { events.add("playing"); }
            public void onMediaError(VoicemailAdapter.VoicemailViewHolder holder, String url) { events.add("" + url); }
            public void onMediaComplete(VoicemailAdapter.VoicemailViewHolder holder) { }
            public void onMediaPaused(VoicemailAdapter.VoicemailViewHolder holder) { }
        };

        AudioPlayer.getInstance().play(RuntimeEnvironment.getApplication(), file.getPath(), listener, null);

        // Robolectric's player lists no tracks, so the app hands the file back once it is prepared.
        waitFor(() -> !events.isEmpty());
        assertEquals(List.of(file.getPath()), events);
        assertEquals(500, AudioPlayer.getInstance().getDuration());
        AudioPlayer.getInstance().stop();
        ByteBuffer pcm = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // After conversion, the bits per sample at offset 34 read 16. The data size at offset 40
        // doubles from 4 to 8, two bytes for each of the four samples, which start at offset 44.
        assertEquals(16, pcm.getShort(34));
        assertEquals(8, pcm.getInt(40));
        assertEquals(0, pcm.getShort(44));
        assertEquals(-32124, pcm.getShort(46));
        assertEquals(32124, pcm.getShort(48));
        assertEquals(0, pcm.getShort(50));
    }

    /** The WAV format code of the file the player is handed: 1 for PCM, 7 for mu-law. */
    private static short format(FileDescriptor fd) {
        ByteBuffer header = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN);
        try {
            // The positional channel read leaves the descriptor's own position unchanged, so
            // peeking at offset 20 does not move where the player reads from.
            new FileInputStream(fd).getChannel().read(header, 20);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return header.getShort(0);
    }
}
