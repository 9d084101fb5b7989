package unnamed;

/**
 * Stand-in for the androidx ViewPager's ItemInfo (package-private there) as ItemComparator reads
 * it: a page's position, by which the pager orders its items.
 */
public final class OrderedItem {
    /**
     * Only the position is held, whereas ViewPager's ItemInfo also keeps the page object, width
     * factor and offset.
     */
    public int order;
}
