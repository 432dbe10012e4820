package com.inet.helpdesk.plugins.attachments.client.util;

/**
 * factory class that is responsible to create a instance of an
 * {@link ImageConverter}
 */
public class ImageConverterFactory {

    /**
     * A default factory exists from class load, so getInstance works even if setInstance is never
     * called.
     */
    private static ImageConverterFactory imageConverterFactory = new ImageConverterFactory();

    /**
     * get a instance of the {@link ImageConverterFactory}
     * 
     * @return the instance of the {@link ImageConverterFactory}
     */
    public static ImageConverterFactory getInstance() {
        return imageConverterFactory;
    }

    /**
     * set another {@link ImageConverterFactory} instance, e.g. to use another
     * {@link ImageConverter} instance
     * 
     * @param imageConverterFactory the {@link ImageConverterFactory} to replace
     *        the current one
     */
    public static void setInstance( ImageConverterFactory imageConverterFactory ) {
        // This affects every later getInstance call. Passing null makes getInstance return null.
        ImageConverterFactory.imageConverterFactory = imageConverterFactory;
    }

    /**
     * get the instance of {@link ImageConverter} that will be used by the plugin
     * 
     * @return the instance of currently used {@link ImageConverter}
     */
    public ImageConverter getImageConverterInstance() {
        // A new converter on every call. A factory passed to setInstance can override this to
        // supply a subclass.
        return new ImageConverter();
    }

}
