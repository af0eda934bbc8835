package name.mivitec.fs.googledrive;

public final class R {
    public static final class attr {
        public static final int buttonSize = 2130772119;
        public static final int circleCrop = 2130772084;
        public static final int colorScheme = 2130772120;
        public static final int imageAspectRatio = 2130772083;
        public static final int imageAspectRatioAdjust = 2130772082;
        public static final int scopeUris = 2130772121;
    }
    public static final class color {
        public static final int common_google_signin_btn_text_dark = 2131558525;
        public static final int common_google_signin_btn_text_dark_default = 2131558423;
        public static final int common_google_signin_btn_text_dark_disabled = 2131558424;
        public static final int common_google_signin_btn_text_dark_focused = 2131558425;
        public static final int common_google_signin_btn_text_dark_pressed = 2131558426;
        public static final int common_google_signin_btn_text_light = 2131558526;
        public static final int common_google_signin_btn_text_light_default = 2131558427;
        public static final int common_google_signin_btn_text_light_disabled = 2131558428;
        public static final int common_google_signin_btn_text_light_focused = 2131558429;
        public static final int common_google_signin_btn_text_light_pressed = 2131558430;
        public static final int common_google_signin_btn_tint = 2131558527;
    }
    public static final class drawable {
        public static final int common_full_open_on_phone = 2130837580;
        public static final int common_google_signin_btn_icon_dark = 2130837581;
        public static final int common_google_signin_btn_icon_dark_focused = 2130837582;
        public static final int common_google_signin_btn_icon_dark_normal = 2130837583;
        public static final int common_google_signin_btn_icon_dark_normal_background = 2130837584;
        public static final int common_google_signin_btn_icon_disabled = 2130837585;
        public static final int common_google_signin_btn_icon_light = 2130837586;
        public static final int common_google_signin_btn_icon_light_focused = 2130837587;
        public static final int common_google_signin_btn_icon_light_normal = 2130837588;
        public static final int common_google_signin_btn_icon_light_normal_background = 2130837589;
        public static final int common_google_signin_btn_text_dark = 2130837590;
        public static final int common_google_signin_btn_text_dark_focused = 2130837591;
        public static final int common_google_signin_btn_text_dark_normal = 2130837592;
        public static final int common_google_signin_btn_text_dark_normal_background = 2130837593;
        public static final int common_google_signin_btn_text_disabled = 2130837594;
        public static final int common_google_signin_btn_text_light = 2130837595;
        public static final int common_google_signin_btn_text_light_focused = 2130837596;
        public static final int common_google_signin_btn_text_light_normal = 2130837597;
        public static final int common_google_signin_btn_text_light_normal_background = 2130837598;
        public static final int googleg_disabled_color_18 = 2130837603;
        public static final int googleg_standard_color_18 = 2130837604;
    }
    public static final class id {
        public static final int adjust_height = 2131623986;
        public static final int adjust_width = 2131623987;
        public static final int auto = 2131623996;
        public static final int dark = 2131623997;
        public static final int icon_only = 2131623993;
        public static final int light = 2131623998;
        public static final int none = 2131623952;
        public static final int standard = 2131623994;
        public static final int wide = 2131623995;
    }
    public static final class integer {
        public static final int google_play_services_version = 2131427339;
    }
    public static final class string {
        public static final int common_google_play_services_enable_button = 2131165204;
        public static final int common_google_play_services_enable_text = 2131165205;
        public static final int common_google_play_services_enable_title = 2131165206;
        public static final int common_google_play_services_install_button = 2131165207;
        public static final int common_google_play_services_install_text = 2131165208;
        public static final int common_google_play_services_install_title = 2131165209;
        public static final int common_google_play_services_notification_ticker = 2131165210;
        public static final int common_google_play_services_unknown_issue = 2131165211;
        public static final int common_google_play_services_unsupported_text = 2131165212;
        public static final int common_google_play_services_update_button = 2131165213;
        public static final int common_google_play_services_update_text = 2131165214;
        public static final int common_google_play_services_update_title = 2131165215;
        public static final int common_google_play_services_updating_text = 2131165216;
        public static final int common_google_play_services_wear_update_text = 2131165217;
        public static final int common_open_on_phone = 2131165218;
        public static final int common_signin_button_text = 2131165219;
        public static final int common_signin_button_text_long = 2131165220;
    }
    public static final class styleable {
        /**  Attributes that can be used with a LoadingImageView.
         <p>Includes the following attributes:</p>
         <table>
         <colgroup align="left" />
         <colgroup align="left" />
         <tr><th>Attribute</th><th>Description</th></tr>
         <tr><td><code>{@link #LoadingImageView_circleCrop name.mivitec.fs.googledrive:circleCrop}</code></td><td></td></tr>
         <tr><td><code>{@link #LoadingImageView_imageAspectRatio name.mivitec.fs.googledrive:imageAspectRatio}</code></td><td></td></tr>
         <tr><td><code>{@link #LoadingImageView_imageAspectRatioAdjust name.mivitec.fs.googledrive:imageAspectRatioAdjust}</code></td><td></td></tr>
         </table>
         @see #LoadingImageView_circleCrop
         @see #LoadingImageView_imageAspectRatio
         @see #LoadingImageView_imageAspectRatioAdjust
         */
        public static final int[] LoadingImageView = {
            0x7f010072, 0x7f010073, 0x7f010074
        };
        /**
          <p>This symbol is the offset where the {@link name.mivitec.fs.googledrive.R.attr#circleCrop}
          attribute's value can be found in the {@link #LoadingImageView} array.


          <p>Must be a boolean value, either "<code>true</code>" or "<code>false</code>".
<p>This is a private symbol.
          @attr ref name.mivitec.fs.googledrive.R.styleable#LoadingImageView_circleCrop
          @attr description
        */
        public static final int LoadingImageView_circleCrop = 2;
        /**
          <p>This symbol is the offset where the {@link name.mivitec.fs.googledrive.R.attr#imageAspectRatio}
          attribute's value can be found in the {@link #LoadingImageView} array.


          <p>Must be a floating point value, such as "<code>1.2</code>".
<p>This is a private symbol.
          @attr ref name.mivitec.fs.googledrive.R.styleable#LoadingImageView_imageAspectRatio
        */
        public static final int LoadingImageView_imageAspectRatio = 1;
        /**
          <p>This symbol is the offset where the {@link name.mivitec.fs.googledrive.R.attr#imageAspectRatioAdjust}
          attribute's value can be found in the {@link #LoadingImageView} array.


          <p>This is a private symbol.
@attr name name.mivitec.fs.googledrive:imageAspectRatioAdjust
          @attr description
        */
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
        /**  Attributes that can be used with a SignInButton.
         <p>Includes the following attributes:</p>
         <table>
         <colgroup align="left" />
         <colgroup align="left" />
         <tr><th>Attribute</th><th>Description</th></tr>
         <tr><td><code>{@link #SignInButton_buttonSize name.mivitec.fs.googledrive:buttonSize}</code></td><td></td></tr>
         <tr><td><code>{@link #SignInButton_colorScheme name.mivitec.fs.googledrive:colorScheme}</code></td><td></td></tr>
         <tr><td><code>{@link #SignInButton_scopeUris name.mivitec.fs.googledrive:scopeUris}</code></td><td></td></tr>
         </table>
         @see #SignInButton_buttonSize
         @see #SignInButton_colorScheme
         @see #SignInButton_scopeUris
         */
        public static final int[] SignInButton = {
            0x7f010097, 0x7f010098, 0x7f010099
        };
        /**
          <p>This symbol is the offset where the {@link name.mivitec.fs.googledrive.R.attr#buttonSize}
          attribute's value can be found in the {@link #SignInButton} array.


          <p>Must be one of the following constant values.</p>
<table>
<colgroup align="left" />
<colgroup align="left" />
<colgroup align="left" />
<tr><th>Constant</th><th>Value</th><th>Description</th></tr>
<tr><td><code>wide</code></td><td>0</td><td></td></tr>
<tr><td><code>standard</code></td><td>1</td><td></td></tr>
<tr><td><code>icon_only</code></td><td>2</td><td></td></tr>
</table>
<p>This is a private symbol.
          @attr ref name.mivitec.fs.googledrive.R.styleable#SignInButton_buttonSize
          @attr description
        */
        public static final int SignInButton_buttonSize = 0;
        /**
          <p>This symbol is the offset where the {@link name.mivitec.fs.googledrive.R.attr#colorScheme}
          attribute's value can be found in the {@link #SignInButton} array.


          <p>Must be one of the following constant values.</p>
<table>
<colgroup align="left" />
<colgroup align="left" />
<colgroup align="left" />
<tr><th>Constant</th><th>Value</th><th>Description</th></tr>
<tr><td><code>light</code></td><td>0</td><td></td></tr>
<tr><td><code>dark</code></td><td>1</td><td></td></tr>
<tr><td><code>auto</code></td><td>2</td><td></td></tr>
</table>
<p>This is a private symbol.
          @attr ref name.mivitec.fs.googledrive.R.styleable#SignInButton_colorScheme
        */
        public static final int SignInButton_colorScheme = 1;
        /**
          <p>This symbol is the offset where the {@link name.mivitec.fs.googledrive.R.attr#scopeUris}
          attribute's value can be found in the {@link #SignInButton} array.


          <p>This is a private symbol.
@attr name name.mivitec.fs.googledrive:scopeUris
          @attr description
        */
        public static final int SignInButton_scopeUris = 2;
    };
}
