package com.zentetix.miacore.components.transformers;

/**
 * The four labels as CellTmplHr9's: category, title, excerpt and date each leave the cell when
 * empty.
 */
public class MIAEditorialBlogV2Cell extends CellTmplHr9 {
}
