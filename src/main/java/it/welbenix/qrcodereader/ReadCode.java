/*
 * Holds one read code with its position text, size and whether it was a hit. The three-argument
 * constructor records the code as a hit.
 */
package it.welbenix.qrcodereader;

public class ReadCode {

    String mCode;
    String mPos;
    int mSize;
    boolean mHit;

    public ReadCode(String code, String pos, int size, boolean hit) {
        mCode = code;
        mPos = pos;
        mSize = size;
        mHit = hit;
    }
    public ReadCode(String code, String pos, int size) {
        this(code,pos,size,true);
    }

    public String getCode() {
        return mCode;
    }

    public String getPos() {
        return mPos;
    }

    public int getSize() {
        return mSize;
    }

    public boolean hit() {
        return mHit;
    }
}
