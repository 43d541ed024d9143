/*
 * Fixed-capacity circular char buffer that accepts chars at either end. Adding at one end when the
 * buffer is full drops the char at the other end, so the buffer keeps only the latest capacity
 * chars. Indexes wrap with a bit mask, and endsWith compares the newest chars against a pattern.
 */
package com.mivorio.dev628627.app632119;

import java.util.NoSuchElementException;

public final class CharRingBuffer {
    final char[] buffer;
    int head;
    int mask;
    int size;

    public CharRingBuffer(int size) {
        // capacity is the next power of two, at least 4
        int resized = 4;
        if (size >= 4) {
            resized = size - 1;
            resized |= resized >>> 1;
            resized |= resized >>> 2;
            resized |= resized >>> 4;
            resized |= resized >>> 8;
            resized |= resized >>> 16;
            resized += 1;
        }

        this.buffer = new char[resized];
        // The length is a power of two, so index & mask equals index modulo length, even for the
        // negative index head - 1.
        this.mask = buffer.length - 1;
    }

    public final void addFirst(char c) {
        // When the buffer is full, this write lands on the last char and replaces it, so size
        // stays at capacity.
        this.head = (this.head - 1) & this.mask;
        this.buffer[this.head] = c;
        if (this.size != this.buffer.length) {
            this.size += 1;
        }
    }

    public final boolean endsWith(CharSequence charSequence) {
        boolean result = false;
        if (this.size >= charSequence.length()) {
            int len = charSequence.length();
            int indexA = this.head;
            // This is the start of the last len chars. An empty pattern matches at once.
            indexA += this.size - charSequence.length();
            for (int i = 0; i < len; i++) {
                if (this.buffer[(indexA + i) & this.mask] != charSequence.charAt(i)) {
                    return result;
                }
            }
            result = true;
        }

        return result;
    }

    public final boolean endsWith(char[] array) {
        boolean result = false;
        if (this.size >= array.length) {
            int len = array.length;
            int indexA = this.head;
            indexA += this.size - array.length;
            for (int i = 0; i < len; i++) {
                if (this.buffer[(indexA + i) & this.mask] != array[i]) {
                    return result;
                }
            }
            result = true;
        }

        return result;
    }

    public final boolean addLast(char c) {
        // This index can run past the array end; the mask below wraps it.
        int i = this.head + size;

        this.buffer[i & mask] = c;
        if (this.size == this.buffer.length) {
            // When full, the new char has overwritten the oldest one, so head moves forward to the
            // next oldest.
            this.head = (this.head + 1) & this.mask;
        } else {
            this.size += 1;
        }
        return true;
    }

    public final char removeFirst() {
        if (this.size == 0) {
            throw new NoSuchElementException();
        }

        char retval = this.buffer[this.head];
        this.head = (this.head + 1) & this.mask;
        this.size -= 1;
        return retval;
    }

    public final char peekFirst() {
        // On an empty buffer this returns char 0 instead of throwing, unlike removeFirst.
        return this.size == 0 ? 0 : this.buffer[this.head];
    }

    public final char peekLast() {
        return this.size == 0 ?
                0 :
                this.buffer[((this.head + this.size) - 1) & this.mask];
    }

    public final int remaining() {
        return this.buffer.length - this.size;
    }

    @Override
    public final String toString() {
        char[] elementData = new char[this.size];
        if (this.size > 0) {
            // The chars are contiguous from head, or start at 0 when head is 0 (a full buffer), or
            // wrap, needing two copies. Example: length 8, head 6, size 4 copies indexes 6 and 7,
            // then 0 and 1.
            int endIndex = (this.head + this.size) & this.mask;
            if (this.head < endIndex) {
                java.lang.System.arraycopy(this.buffer, this.head, elementData, 0, this.size);
            } else if (this.head == 0) {
                java.lang.System.arraycopy(this.buffer, 0, elementData, 0, this.size);
            } else if (this.head >= endIndex) {
                int size1 = this.buffer.length - this.head;
                java.lang.System.arraycopy(this.buffer, this.head, elementData, 0, size1);
                java.lang.System.arraycopy(this.buffer, 0, elementData, size1, endIndex);
            }
        }

        return new String(elementData);
    }
}
