/*
 * Bubble content holding plain text, with value semantics: two TextItems are equal when their
 * texts are equal, hash by that text, and print as Text(text=…).
 */
package app.pet.listeners;

import java.util.Objects;

public final class TextItem extends BubbleContent {

    public final String text;

    public TextItem(String text) {
        this.text = text;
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
        // Objects.equals treats two null texts as equal and does not throw on a null text.
        if (!Objects.equals(this.text, textItem.text)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return this.text.hashCode();
    }

    @Override
    public final String toString() {
        return "Text(text=" + this.text + ")";
    }
}
