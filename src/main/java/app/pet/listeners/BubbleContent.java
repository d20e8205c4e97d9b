package app.pet.listeners;

/**
 * What a bubble shows: a TextItem or an ImageSource.
 */
public abstract class BubbleContent {
}
