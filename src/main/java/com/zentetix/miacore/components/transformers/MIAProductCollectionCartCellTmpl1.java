package com.zentetix.miacore.components.transformers;

/**
 * The cart cell as template 0: price box hidden without a price, former price struck through.
 */
public class MIAProductCollectionCartCellTmpl1 extends MIAProductCollectionCartCellTmpl0 {
}
