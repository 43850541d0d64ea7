/*
 * create ignores style and returns a new animation on every call, so no two loaders share a
 * drawable's level or color.
 */
package custom_ui_components.loader;

/**
 * Makes the loader animation for a style of PWEStaticDataModel.PWE_LOADER_STYLE; the kit has one
 * style.
 */
public class PWELoaderFactory {

    public static PWELoaderAnimation create(int style) {
        return new PWELoaderAnimation();
    }
}
