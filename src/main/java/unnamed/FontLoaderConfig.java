package unnamed;

/** The emoji font configuration ServiceBase.createFontConfig finds: the loader of the font's metadata. */
public final class FontLoaderConfig {
    public final FontMetadataLoader loader;

    public FontLoaderConfig(FontMetadataLoader loader) {
        this.loader = loader;
    }
}
