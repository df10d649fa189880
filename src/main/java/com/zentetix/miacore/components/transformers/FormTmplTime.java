package com.zentetix.miacore.components.transformers;

/**
 * The field's box as the text field's: the form cells' background, the caption hidden when the
 * schema gives none.
 */
public class FormTmplTime extends FormTmplTextField {
}
