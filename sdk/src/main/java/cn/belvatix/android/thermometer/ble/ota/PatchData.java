package cn.belvatix.android.thermometer.ble.ota;

import com.basic.util.CommonUtil;
import com.orhanobut.logger.Logger;

import java.io.IOException;
import java.io.InputStream;

/**
 * Splits the firmware into blocks of 240 bytes, each written in chunks of 20. A 1000-byte patch
 * gives blocks of 240, 240, 240, 240 and 40, and the last goes out as two chunks of 20.
 */
class PatchData {

    private static final int CHUNK_LENGTH = 20;
    private static final int BLOCK_LENGTH = 240;

    private byte[] bytes;
    private int offset = 0;
    private int total;

    /**
     * total comes from available() before reading; all later slicing uses total, not bytes.length.
     */
    PatchData(InputStream is) {
        try {
            this.total = is.available();
            this.bytes = CommonUtil.convertInputStreamToByteArray(is);
            Logger.i("firmware inputStream length：" + bytes.length + " " + total);

        } catch (IOException e) {
            e.printStackTrace();
            // Nothing was read, so the patch counts as empty and the update fails at once.
            this.total = 0;
        }
    }

    Block getNext() {
        // Returns null when the patch is empty or fully taken.
        if (total > 0 && offset != total) {
            int count = BLOCK_LENGTH;
            if (offset + BLOCK_LENGTH > total) {
                count = total - offset;
            }

            byte[] temp = new byte[count];
            System.arraycopy(bytes, offset, temp, 0, count);
            offset += count;

            return new Block(temp.length, temp);
        }

        return null;
    }

    boolean isEnd() {
        return offset == total;
    }

    int getTotal() {
        return total;
    }

    /**
     * Fraction of bytes taken so far, from 0 to 1.
     */
    float getProgress() {
        return CommonUtil.convertDoubleToFloat(offset * 1.0 / total);
    }

    class Block {

        private int len;
        private byte[] data;
        private int shift;

        Block(int len, byte[] data) {
            this.len = len;
            this.data = data;
            this.shift = 0;
        }

        /**
         * The last chunk may be shorter; once isEnd is true this returns an empty array, so
         * callers check isEnd first.
         */
        byte[] getNextBytes() {
            int count = CHUNK_LENGTH;
            if (shift + CHUNK_LENGTH > len) {
                count = len - shift;
            }

            byte[] temp = new byte[count];
            System.arraycopy(data, shift, temp, 0, count);
            shift += count;

            return temp;
        }

        boolean isEnd() {
            return shift == len;
        }

        int getLen() {
            return len;
        }

        byte[] getData() {
            return data;
        }
    }
}
