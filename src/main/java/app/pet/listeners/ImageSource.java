/*
 * Bubble content that names an image by path. Two instances are equal when their paths are equal,
 * and hashCode is taken from the path so that it agrees with equals.
 */
package app.pet.listeners;

import kotlin.jvm.internal.Intrinsics;

public final class ImageSource extends BubbleContent {
    public final String path;

    public ImageSource(String path) {
        super();
        this.path = path;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ImageSource)) return false;
        ImageSource that = (ImageSource) other;
        return Intrinsics.areEqual(this.path, that.path);
    }

    @Override
    public int hashCode() {
        return this.path.hashCode();
    }

    @Override
    public String toString() {
        return "Image(path=" + this.path + ")";
    }
}
