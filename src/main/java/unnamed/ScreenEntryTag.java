package unnamed;

/**
 * Access tag taken by ScreenEntry's public constructor; it has no members.
 */
public final class ScreenEntryTag
{
}
