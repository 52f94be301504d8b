package org.belrito.iris.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PCMDecoderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A mu-law voicemail that the player refuses is rewritten in place as 16-bit PCM WAV. */
    @Test
    public void rewritesMuLawVoicemailAsPcm() throws Exception {
        ByteBuffer wav = ByteBuffer.allocate(48).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(40).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 7).putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes()).putInt(4).put(new byte[] {(byte) 0xFF, 0x00, (byte) 0x80, 0x7F});
        File file = folder.newFile("vm1.wav");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(wav.array());
        }

        new PCMDecoder().decode(file.getPath(), null, null);

        ByteBuffer pcm = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(1, pcm.getShort(20));
        assertEquals(16, pcm.getShort(34));
        assertEquals(8, pcm.getInt(40));
        assertEquals(0, pcm.getShort(44));
        assertEquals(-32124, pcm.getShort(46));
        assertEquals(32124, pcm.getShort(48));
        assertEquals(0, pcm.getShort(50));
    }
}
