package com.alnolix.de.jutils;

import com.alnolix.de.jbase.InvalidValueException;
import com.alnolix.de.jlog.LogUtil;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * A ByteBuffer is a resizable array of bytes. The element with index
 * 0 is the first element.
 */
public class ByteBuffer implements Cloneable {
    public ByteBuffer() {
        buffer_ = new byte[0];
    }
    
    
    /**
     * Only the low 8 bits of initByte are kept.
     */
    public ByteBuffer(int initByte) {
        buffer_ = new byte[1];
        buffer_[0] = (byte)initByte;
    }

    /**
     * Remember that the ByteObject's internal byte array always has the
     * size of the string, so this contructor should'nt be used for large
     * strings.
     */
    public ByteBuffer(String src) {
        // Each char is truncated to its low 8 bits, so characters above 0xFF lose their high byte.
        buffer_ = new byte[src.length()];
        for (int i = 0; i < src.length(); ++i) {
            buffer_[i] = (byte)src.charAt(i);
        }
    }

    /**
     * Create a ByteBuffer with the contents of src.
     */
    public ByteBuffer(byte[] src) {
        buffer_ = new byte[src.length];
        System.arraycopy(src, 0, buffer_, 0, src.length);
    }

    /**
     * Create a ByteBuffer with the content of src
     */
    public ByteBuffer(ByteBuffer src) {
        buffer_ = new byte[src.getLength()];
        System.arraycopy(src.getArray(), 0, buffer_, 0, src.getLength());
    }

    /**
     * Create a ByteBuffer from len elements of bytes[] beginning with
     * bytes[offset], the first element is buffer[0].
     */
    public ByteBuffer(byte[] bytes, int off, int len)
      throws IndexOutOfBoundsException {
        if (off < 0) {
            throw new IndexOutOfBoundsException("construct: got negative value `"
              + off + "' as offset");
        }
        if (len < 0) {
            throw new IndexOutOfBoundsException("construct: got negative value `"
              + len + "' as length");
        }
        // Together with the two checks above, this guarantees the arraycopy below stays within
        // bounds.
        if (off + len > bytes.length) {
            throw new IndexOutOfBoundsException("off(" + off
              + ") + len(" + len + ") > bytes.length(" + bytes.length + ")");
        }

        buffer_ = new byte[len];
        System.arraycopy(bytes, off, buffer_, 0, len);        
    }

    /**
     * Return a new ByteBuffer holding a copy of this buffer's data.
     */
    public Object clone() {
        return (new ByteBuffer(this));
    }
    
    /**
     * Reallocate buffer_ to a new buffer of newLen bytes, keeping as
     * much of the old contents as fits.
     */
    protected void reallocBuffer(int newLen) {
        // New space is filled with zero bytes when growing. When shrinking, the tail is cut off.
        byte[] newBuffer = new byte[newLen];
        
        int copyLen = buffer_.length;
        if (copyLen > newLen) {
            copyLen = newLen;
        }

        System.arraycopy(buffer_, 0, newBuffer, 0, copyLen);
        buffer_ = newBuffer;
    }


    /**
     * Create a ByteBuffer from the AHEX representation of the data,
     * that is, restore the original data, which has earlier been
     * converted to Ahex using getAhexString().
     *
     * @param ahex  The AHEX data, which must have an even number
     *              of digits.
     *
     * @exception InvalidValueException if the input isn't AHEX formated.
     */
    public static ByteBuffer createFromAhex(String ahex)
      throws InvalidValueException {
        // A null argument throws NullPointerException here. An empty string yields an empty
        // buffer.
        if (ahex.length() % 2 != 0) {
            throw new InvalidValueException("strlen(AHEX)", "is odd");
        }

        ByteBuffer retBuffer = new ByteBuffer();
        retBuffer.reallocBuffer(ahex.length() / 2);
        
        for (int i = 0; i < (ahex.length() / 2); ++i) {
            // first digit
            char hexdigit = ahex.charAt(i * 2);
            int add = 0;
            if (hexdigit >= '0' && hexdigit <= '9') {
                add = 16 * (hexdigit - '0');
            } else if (hexdigit >= 'a' && hexdigit <= 'f') {
                add = 16 * (hexdigit - 'a' + 10);
            } else if (hexdigit >= 'A' && hexdigit <= 'F') {
                add = 16 * (hexdigit - 'A' + 10);
            } else {
                throw new InvalidValueException("AHEX contains non-hex characters",
                  ahex);
            }

            // lower part
            hexdigit = ahex.charAt(i * 2 + 1);
            if (hexdigit >= '0' && hexdigit <= '9') {
                add += hexdigit - '0';
            } else if (hexdigit >= 'a' && hexdigit <= 'f') {
                add += (hexdigit - 'a' + 10);
            } else if (hexdigit >= 'A' && hexdigit <= 'F') {
                add += (hexdigit - 'A' + 10);
            } else {
                throw new InvalidValueException("AHEX contains non-hex characters",
                  ahex);
            }
            
            // Example: "1aFF" gives the bytes 0x1A and 0xFF, and the latter is stored as -1. Upper
            // and lower case digits may be mixed.
            retBuffer.buffer_[i] = (byte)add;
        }

        return (retBuffer);
    }
    
    /**
     * Read buffer from file, may throw FileNotFoundException, a
     * special kind of IOException.
     *
     * @return buffer readed from file.
     * @throws IOException 
     *         FileNotFoundException
     */
    public static ByteBuffer createFromFile(String filename)
      throws IOException {
        ByteBuffer retBuffer = new ByteBuffer();
        InputStream fileIs = new FileInputStream(filename);
        
        try {
            int bytesRead = 0;
            do {
                // InputStream.read returns -1 at end of file, which ends the loop. A 0 cannot
                // occur with a non-empty buffer, so it is treated as an error.
                byte[] readBuffer = new byte[1024];
                bytesRead = fileIs.read(readBuffer);

                if (bytesRead > 0) {
                    retBuffer.append(readBuffer, 0, bytesRead);
                }

                if (bytesRead == 0) {
                    throw new IOException("** BUG ** Java InputStream.read() returned 0");
                }
            } while (bytesRead >= 0);
        } finally {
            fileIs.close();
        }

        return (retBuffer);
    }

    /**
     * Write buffer to file, may throw FileNotFoundException, a
     * special kind of IOException.
     */
    public void writeToFile(String filename)
      throws IOException {
        // An existing file is overwritten and the whole content is written in one call.
        OutputStream fileOs = new FileOutputStream(filename);
        
        try {
            fileOs.write(getArray());
        } finally {
            fileOs.close();
        }
    }
    
    
    /**
     * Return the internal data array of this ByteBuffer object, so
     * changes in the returned array's data will impact this object.
     */
    public byte[] getArray() {
        // Every append, insert, remove or clear replaces buffer_, so an array returned earlier
        // stops reflecting this buffer after such a call.
        return (buffer_);
    }

    /**
     * Like getArray(), but return a copy of the internal data array,
     * that is, changes in the return value don't change the data hold
     * by buffer.
     */
    public byte[] toArray() {
        return (new ByteBuffer(this).buffer_);
    }

    /**
     * Return the number of elements in this buffer.
     */
    public int getLength() {
        return (buffer_.length);
    }

    /**
     * Return the buffer's hex representation.
     */
    public String getAhexString() {
        char[] ahump = LogUtil.getBinaryToHex(buffer_, 0, buffer_.length);
        String retStr;
        if (ahump != null) {
            retStr = new String(ahump);
        } else {
            retStr = "";
        }
        
        return (retStr);
    }
    
    /**
     * Return the buffer's C (escape sequence) representation
     */
    public String getCEscapedString() {
        StringBuffer retStr = new StringBuffer();

        for (int i = 0; i < buffer_.length; ++i) {
            byte bVal = buffer_[i];
            char charVal = (char)bVal;
            int  bIndex  = bVal;
            // Maps the signed byte to 0..255, for example -1 becomes 255.
            bIndex = (bIndex < 0) ? (bIndex + 256) : bIndex;
            boolean printable = Character.isLetterOrDigit(charVal)
              || Character.isWhitespace(charVal);
            // Bytes outside 31..127 are always escaped, even when Character classifies them as
            // letters or whitespace. For example, 0x0A and 0xE9 both become \x escapes.
            printable = (bIndex < 31 || bIndex > 127) ? false : printable;
            // The backslash is doubled so that it cannot be mistaken for the start of a \x escape.
            // Punctuation other than the backslash is hex escaped.
            if (bVal == '\\') {
                retStr.append("\\\\");
            } else if (printable) {
                retStr.append(charVal);
            } else {
                retStr.append("\\x");
                retStr.append(LogUtil.getByteToHexStr(bVal));
            }
        }

        return (retStr.toString());
    }

    public String toString() {
        StringBuffer retBuffer = new StringBuffer();

        retBuffer.append("ByteBuffer, hex dump follows:");
        retBuffer.append(LogUtil.getBinaryToHexDump(buffer_, 0, buffer_.length));

        return (retBuffer.toString());
    }

    /**
     * Create a copy of this ByteBuffer, beginning from `from' and having
     * an internal byte array of length len.
     */
    public ByteBuffer slice(int from, int len) {
        // Negative from or len values pass these checks and are rejected by the constructor called
        // below.
        if (from > buffer_.length) {
            throw new IndexOutOfBoundsException("slice:  from(" + from
              + ") > buffer_.length(" + buffer_.length + ")");
        }
        if (buffer_.length - from < len) {
            throw new IndexOutOfBoundsException("slice:  buffer_.length("
              + buffer_.length + " - from(" + from + ") < len(" + len + ")");
        }

        return (new ByteBuffer(getArray(), from, len));
    }

    /**
     * Append one byte
     */
    public ByteBuffer append(byte elem) {
        // Each single-element append allocates and copies the whole array.
        reallocBuffer(getLength() + 1);
        buffer_[buffer_.length - 1] = elem;

        return (this);
    }

    /**
     * Append one char
     */
    public ByteBuffer append(char character) {
        reallocBuffer(getLength() + 1);
        buffer_[buffer_.length - 1] = (byte)character;
        
        return (this);
    }

    /**
     * Append the bit representation of the integer's rightmost
     * byte
     */
    public ByteBuffer append(int character) {
        reallocBuffer(getLength() + 1);
        buffer_[buffer_.length - 1] = (byte)character;

        return (this);
    }
    
    /**
     * Append the String s at this buffer's end. The data of String s
     * is considered to follow this buffers data directly, that is
     * append("foo").append("bar") equals append("foobar")<BR>
     */
    public ByteBuffer append(String s) {
        return (append(new ByteBuffer(s)));
    }

    /**
     * Append the contects of array at this Buffer's end's.<BR>
     */
    public ByteBuffer append(byte[] array) {
        int oldLen = getLength();
        reallocBuffer(oldLen + array.length);
        System.arraycopy(array, 0, buffer_, oldLen, array.length);
        return (this);
    }

    /**
     * Append elements offset .. offset + length
     * of bytes to the buffer.
     */    
    public ByteBuffer append(byte[] bytes, int off, int len) {
        if (off < 0) {
            throw new IndexOutOfBoundsException("append: got negative value `"
              + off + "' as offset");
        }
        if (len < 0) {
            throw new IndexOutOfBoundsException("append: got negative value `"
              + len + "' as length");
        }
        if (off + len > bytes.length) {
            throw new IndexOutOfBoundsException("off(" + off
              + ") + len(" + len + ") > bytes.length(" + bytes.length + ")");
        }

        int oldLen = getLength();
        reallocBuffer(oldLen + len);
        System.arraycopy(bytes, off, buffer_, oldLen, len);
        return (this);
    }

    /**
     * Append ByteBuffer to the end of this string.
     */
    public ByteBuffer append(ByteBuffer other) {
        return (append(other.getArray()));
    }    

    /**
     * Insert byte[] bytes at byte position offset.
     */
    public ByteBuffer insert(byte[] bytes, int offset) {
        if (offset < 0) {
            throw new IndexOutOfBoundsException("insert: got negative offset ("
              + offset + ")");
        }

        if (offset > getLength()) {
            throw new IndexOutOfBoundsException("insert: offset(" + offset
              + ") exeedes length(" + getLength() + ")");
        }

        // nothing to insert: avoid the reallocation and copying
        if (bytes.length == 0) {
            return (this);
        }
        
        reallocBuffer(getLength() + bytes.length);
        // System.arraycopy copies overlapping ranges correctly, so the tail can move within the
        // same array. Example: for length 3, inserting 2 bytes at 1 moves 2 bytes from index 1 to
        // index 3.
        System.arraycopy(getArray(), offset, getArray(), offset
          + bytes.length, getLength() - (offset + bytes.length));
        System.arraycopy(bytes, 0, getArray(), offset, bytes.length);
        return (this);
    }

    /**
     * Insert ByteBuffer bytes at position offset.
     */
    public ByteBuffer insert(ByteBuffer bytes, int offset) {
        return (insert(bytes.getArray(), offset));
    }

    /**
     * Remove all bytes from this ByteBuffer.
     */
    public ByteBuffer clear() {
        buffer_ = new byte[0];

        return (this);
    }

    /**
     * Remove length elements beginning at offset from this
     * ByteBuffer.
     */
    public ByteBuffer remove(int offset, int length) {
        if (offset < 0) {
            throw new IndexOutOfBoundsException("remove: got negative value `"
              + offset + "' as offset");
        }
        if (length < 0) {
            throw new IndexOutOfBoundsException("remove: got negative value `"
              + length + "' as length");
        }

        if (buffer_.length < offset + length) {
            throw new IndexOutOfBoundsException("remove: "
              + " offset(" + offset + ")"
              + " + len(" + length + ") bytes"
              + " > buffer_.length(" + buffer_.length + ")");
        }
        // Example: removing 2 bytes at offset 1 from [a b c d e] joins [a] and [d e], giving [a d
        // e].
        ByteBuffer tmpBuffer = new ByteBuffer(getArray(), 0, offset);
        tmpBuffer.append(getArray(), offset + length, getLength() - (offset + length ));
        buffer_ = tmpBuffer.getArray();

        return (this);
    }
    
    /**
     * Compare ByteBuffer compare with this ByteBuffer.
     */
    public boolean equals(byte[] compare) {
        // A null argument returns false. equals(ByteBuffer) with null throws NullPointerException
        // instead.
        return (Arrays.equals(getArray(), compare));
    }

    /**
     * Compare ByteBuffer compare with this ByteBuffer.
     */
    public boolean equals(ByteBuffer compare) {
        return (this.equals(compare.getArray()));
    }

    /**
     * This is the buffer that holds the contents of this ByteBufer
     * object.
     */
    private byte[] buffer_;
}
