package unnamed;

/**
 * Marker interface; nothing calls a method through it.
 */
public interface Paintable
{
}
