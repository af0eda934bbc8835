package org.example.qberticus.quickactions;

public final class R {
    public static final class anim {
        public static final int grow_from_bottom=0x7f04000e;
        public static final int grow_from_bottomleft_to_topright=0x7f04000f;
        public static final int grow_from_bottomright_to_topleft=0x7f040010;
        public static final int grow_from_top=0x7f040011;
        public static final int grow_from_topleft_to_bottomright=0x7f040012;
        public static final int grow_from_topright_to_bottomleft=0x7f040013;
        public static final int shrink_from_bottom=0x7f040016;
        public static final int shrink_from_bottomleft_to_topright=0x7f040017;
        public static final int shrink_from_bottomright_to_topleft=0x7f040018;
        public static final int shrink_from_top=0x7f040019;
        public static final int shrink_from_topleft_to_bottomright=0x7f04001a;
        public static final int shrink_from_topright_to_bottomleft=0x7f04001b;
    }
    public static final class drawable {
        public static final int icon=0x7f020074;
    }
    public static final class id {
        public static final int five=0x7f0e00dc;
        public static final int four=0x7f0e00db;
        public static final int likemenu=0x7f0e007f;
        public static final int likequickaction=0x7f0e0080;
        public static final int one=0x7f0e00d8;
        public static final int six=0x7f0e00dd;
        public static final int three=0x7f0e00da;
        public static final int two=0x7f0e00d9;
    }
    public static final class layout {
        public static final int demo_layout=0x7f03001d;
        public static final int popup_grid_layout=0x7f030047;
    }
    public static final class string {
        public static final int hello=0x7f070151;
    }
    public static final class style {
        public static final int Animations=0x7f0a0086;
        public static final int Animations_GrowFromBottomLeftToTopRight=0x7f0a0087;
        public static final int Animations_GrowFromBottomRightToTopLeft=0x7f0a0088;
        public static final int Animations_GrowFromTopLeftToBottomRight=0x7f0a0089;
        public static final int Animations_GrowFromTopRightToBottomLeft=0x7f0a008a;
    }
}
