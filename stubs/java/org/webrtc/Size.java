// Stand-in for the WebRTC engine's size value: width and height, compared by value.
package org.webrtc;

public class Size {
    public int width;
    public int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Size && ((Size) other).width == width && ((Size) other).height == height;
    }

    @Override
    public int hashCode() {
        return width * 65537 + height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
