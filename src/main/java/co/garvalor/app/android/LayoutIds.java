/*
 * Holds the R.layout ids of the carousel's expanded notification view and of the frame views for
 * one, two and three frames, as constants in a class that cannot be instantiated.
 */
package co.garvalor.app.android;

/**
 * The SDK's notification layouts: the carousel's expanded view and one view per frame count.
 */
public final class LayoutIds {
    public static final int carouselExpanded = R.layout.lem_carousel_expanded;
    public static final int frameLayoutOne = R.layout.lem_carousel_frame_one;
    public static final int frameLayoutTwo = R.layout.lem_carousel_frame_two;
    public static final int frameLayoutThree = R.layout.lem_carousel_frame_three;

    private LayoutIds() {
    }
}
