package com.alnolix.de.jutils;

import com.alnolix.de.jbase.InvalidOperationException;

/**
 * Base class for byte buffers whose contents are parsed. Every method
 * that modifies the raw data first calls doPrepareRawModification(),
 * so subclasses can invalidate their parsing state.
 *
 * @see com.alnolix.de.jutils.ByteBuffer
 */
abstract public class ParsingByteBufferBase extends ByteBuffer {
    public ParsingByteBufferBase() {}

    public ParsingByteBufferBase(int initByte) {
        super(initByte);
    }
    
    public ParsingByteBufferBase(String src) {
        super(src);
    }
    
    public ParsingByteBufferBase(byte[] src) {
        super(src);
    }
    
    public ParsingByteBufferBase(byte[] src, int off, int len) {
        super(src, off, len);
    }
    
    public ParsingByteBufferBase(ByteBuffer src) {
        super(src);
    }

    /**
     * Return how many more bytes are needed.
     */
    public abstract int needMoreBytes() throws InvalidOperationException;

    /**
     * This method is called by the append/insert/remove/clear methods
     * before they change the buffer contents.
     */
    abstract protected void doPrepareRawModification();

    /**
     * Append one byte
     */
    public ByteBuffer append(byte elem) {
        doPrepareRawModification();
        return (super.append(elem));
    }

    /**
     * Append one char
     */
    public ByteBuffer append(char character) {
        doPrepareRawModification();
        return (super.append(character));
    }

    /**
     * Append the bit representation of the integer's rightmost
     * byte
     */
    public ByteBuffer append(int character) {
        doPrepareRawModification();
        return (super.append(character));
    }
    
    /**
     * Append the String s at this buffer's end. The data of String s
     * is considered to follow this buffers data directly, that is
     * append("foo").append("bar") equals append("foobar")<BR>
     */
    public ByteBuffer append(String s) {
        doPrepareRawModification();
        return (super.append(s));
    }

    /**
     * Append the contects of array at this Buffer's end's.<BR>
     */
    public ByteBuffer append(byte[] array) {
        doPrepareRawModification();
        return (super.append(array));
    }

    /**
     * Append elements offset .. offset + length
     * of bytes to the buffer.
     */    
    public ByteBuffer append(byte[] bytes, int off, int len) {
        doPrepareRawModification();
        return (super.append(bytes, off, len));
    }

    /**
     * Append ByteBuffer to the end of this string.
     */
    public ByteBuffer append(ByteBuffer other) {
        doPrepareRawModification();
        return (super.append(other));
    }
    
    /**
     * Insert byte[] bytes at byte position offset.
     */
    public ByteBuffer insert(byte[] bytes, int offset) {
        doPrepareRawModification();
        return (super.insert(bytes, offset));
    }

    /**
     * Insert ByteBuffer bytes at position offset.
     */
    public ByteBuffer insert(ByteBuffer bytes, int offset) {
        doPrepareRawModification();
        return (super.insert(bytes, offset));
    }

    /**
     * Remove all bytes from this ByteBuffer.
     */
    public ByteBuffer clear() {
        doPrepareRawModification();
        return (super.clear());
    }

    /**
     * Remove length elements beginning at offset from this
     * ByteBuffer.
     */
    public ByteBuffer remove(int offset, int length) {
        doPrepareRawModification();
        return (super.remove(offset, length));
    }
}
