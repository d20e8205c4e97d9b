/*
 * Lists three move modes as fixed enum constants: CHAIN, IDLE_THEN_CHAIN and TURN_FLIP.
 */
package app.pet.listeners;

public enum MoveMode {
    CHAIN,
    IDLE_THEN_CHAIN,
    TURN_FLIP
}
