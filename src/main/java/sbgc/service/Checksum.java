/*
 * Computes an additive checksum: each byte adds its unsigned value 0–255 to an int sum, and only
 * the low 8 bits are returned or compared.
 */
package sbgc.service;

import java.nio.ByteBuffer;

public class Checksum {
    private int sum;

    public Checksum() {
        this.sum = 0;
    }

    public Checksum(byte[] data) {
        this.sum = 0;
        for (int i = 0; i < data.length; i++) {
            this.sum += (data[i] & 0xFF);
        }
    }

    public Checksum(ByteBuffer data) {
        byte[] buf = data.array();
        this.sum = 0;
        // Only bytes before position count; e.g. bytes 200 and 100 sum to 300, which get() reports
        // as 44.
        for (int i = 0; i < data.position(); i++) {
            this.sum += (buf[i] & 0xFF);
        }
    }

    public void update(int b) {
        this.sum += (b & 0xFF);
    }

    public boolean check(int sum) {
        return ((this.sum & 0xFF) == (sum & 0xFF));
    }

    public int get() {
        return (this.sum & 0xFF);
    }
}
