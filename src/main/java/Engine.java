/**
 * GameScreen's name for the shared static state. It must stay empty: a static member declared
 * here would hide the one in GameState2.
 */
public class Engine extends GameState2 {
}
