package app.pet.listeners;

import java.util.Objects;

/**
 * Bubble content holding one text line. Two items are equal exactly when their text strings are
 * equal, and the hash is taken from the text.
 */
public final class TextItem extends BubbleContent {

    public final String text;

    public TextItem(String str) {
        this.text = str;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof TextItem)) {
            return false;
        }
        TextItem textItem = (TextItem) other;
        if (!Objects.equals(this.text, textItem.text)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int myHashCode = this.text.hashCode();
        return myHashCode;
    }

    @Override
    public final String toString() {
        String list_info = "Text(text=";
        return list_info + this.text + ")";
    }
}
