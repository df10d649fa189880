/*
 * Maps a template name to a transformer object and runs it on a view. Each transformer is created
 * on first use and kept in a map for later calls. getInstance lazily creates one shared instance,
 * but the public constructor also allows separate instances, each with its own cache. transform
 * takes the template name and the view, plus an optional data provider, position and offset that
 * are handed to the transformer unchanged. Names are matched ignoring case against a fixed list,
 * and a name not on the list does nothing.
 */
package com.zentetix.miacore.components.transformers;

import android.view.View;

import com.zentetix.miacore.components.MIADataProvider;

import java.util.HashMap;

/**
 * MIA Page Transform Factory
 */

public class OptimusPrime {

    private static OptimusPrime instance = null;
    /**
     * Cache from the exact template name passed in to its transformer. Entries are never removed,
     * so a transformer is reused for every later call with the same name.
     */
    private HashMap<String, BaseTransformer> transformers;

    public static OptimusPrime getInstance() {
        if (instance == null) {
            instance = new OptimusPrime();
        }
        return instance;
    }

    public OptimusPrime() {
        this.transformers = null;
        this.transformers = new HashMap<String, BaseTransformer>();
    }

    /**
     * Shorter form for transformers that need no data. It passes a null provider, position 0 and
     * offset 0.
     */
    public void transform(String tplName, View page) {
        transform(tplName, page, null, 0, 0F);
    }

    public void transform(String tplName, View page, MIADataProvider provider, int position, float offset) {
        // The cache lookup uses the name exactly as given. So "MIAHeroPOI" and "miaheropoi" reach
        // the same branch below but are cached as two separate entries, each with its own
        // transformer.
        if (!this.transformers.containsKey(tplName)) {
            // A null name or page is rejected only on a cache miss. A name that is already cached
            // passes a null page on to its transformer.
            if(tplName == null || page == null) {
                return;
            }
            try {

                // A name matching none of these branches puts nothing in the map. Every later call
                // with it runs the whole chain again and then does nothing.
                if (tplName.equalsIgnoreCase("celltmplhr9")) {
                    this.transformers.put(tplName, new CellTmplHr9());
                } else if (tplName.equalsIgnoreCase("miabasictableviewcell")) {
                    this.transformers.put(tplName, new MIABasicTableViewCell());
                } else if (tplName.equalsIgnoreCase("collectiontmplv0")) {
                    this.transformers.put(tplName, new CollectionTmplV0());
                } else if (tplName.equalsIgnoreCase("collectiontmplv2")) {
                    this.transformers.put(tplName, new CollectionTmplV2());
                } else if (tplName.equalsIgnoreCase("collectiontmplv8")) {
                    this.transformers.put(tplName, new CollectionTmplV8());
                } else if (tplName.equalsIgnoreCase("collectiontmplv10")) {
                    this.transformers.put(tplName, new CollectionTmplV10());
                } else if (tplName.equalsIgnoreCase("miapoitmplcell")) {
                    this.transformers.put(tplName, new MIAPoiTmplCell());
                } else if (tplName.equalsIgnoreCase("formtmplsquaretextfield")) {
                    this.transformers.put(tplName, new FormTmplSquareTextField());
                } else if (tplName.equalsIgnoreCase("formtmpltextfield")) {
                    this.transformers.put(tplName, new FormTmplTextField());
                } else if (tplName.equalsIgnoreCase("formtmplcellnote")) {
                    this.transformers.put(tplName, new FormTmplCellNote());
                } else if (tplName.equalsIgnoreCase("formtmpllefttime")) {
                    this.transformers.put(tplName, new FormTmplLeftTime());
                } else if (tplName.equalsIgnoreCase("formtmpltime")) {
                    this.transformers.put(tplName, new FormTmplTime());
                } else if (tplName.equalsIgnoreCase("formtmploptionsheet")) {
                    this.transformers.put(tplName, new FormTmplOptionSheet());
                } else if (tplName.equalsIgnoreCase("formtmplleftoptiontable")) {
                    this.transformers.put(tplName, new FormTmplLeftOptionTable());
                } else if (tplName.equalsIgnoreCase("miaproductcollectioncartcelltmpl0")) {
                    this.transformers.put(tplName, new MIAProductCollectionCartCellTmpl0());
                } else if (tplName.equalsIgnoreCase("miaproductcollectioncartcelltmpl1")) {
                    this.transformers.put(tplName, new MIAProductCollectionCartCellTmpl1());
                } else if (tplName.equalsIgnoreCase("miainfoviewtmpl0")) {
                    this.transformers.put(tplName, new MIAInfoViewTmpl0());
                } else if (tplName.equalsIgnoreCase("miadefaulttableviewcell")) {
                    this.transformers.put(tplName, new MIADefaultTableViewCell());
                } else if (tplName.equalsIgnoreCase("miaheropromotions")) {
                    this.transformers.put(tplName, new MIAHeroPromotions());
                } else if (tplName.equalsIgnoreCase("miaheropoi")) {
                    this.transformers.put(tplName, new MIAHeroPOI());
                } else if (tplName.equalsIgnoreCase("miacompactnotification")) {
                    this.transformers.put(tplName, new MIACompactNotification());
                } else if (tplName.equalsIgnoreCase("miaratingviewcell")) {
                    this.transformers.put(tplName, new MIARatingViewCell());
                } else if (tplName.equalsIgnoreCase("miaorderheadertmpl0")) {
                    this.transformers.put(tplName, new MIAOrderHeaderTmpl0());
                } else if (tplName.equalsIgnoreCase("miaproportionalimagev2cell")) {
                    this.transformers.put(tplName, new MIAProportionalImageV2Cell());
                } else if (tplName.equalsIgnoreCase("miaeditorialblogv2cell")) {
                    this.transformers.put(tplName, new MIAEditorialBlogV2Cell());
                } else if (tplName.equalsIgnoreCase("collectionsimpleproportionalfooter")) {
                    this.transformers.put(tplName, new CollectionSimpleProportionalFooter());
                } else if (tplName.equalsIgnoreCase("miasimpletableviewcellleftimagev2")) {
                    // Both the table-view and the collection-view left-image names build a
                    // MIASimpleCellLeftImageV2, as separate instances under separate keys.
                    this.transformers.put(tplName, new MIASimpleCellLeftImageV2());
                } else if (tplName.equalsIgnoreCase("miasimplecollectionviewcellleftimagev2")) {
                    this.transformers.put(tplName, new MIASimpleCellLeftImageV2());
                } else if (tplName.equalsIgnoreCase("miasimplecell")) {
                    this.transformers.put(tplName, new MIASimpleCell());
                }

            } catch (Exception e) {
                // A constructor that throws leaves the name uncached. The check below then skips
                // the transform, and the next call tries to construct the transformer again.
                e.printStackTrace();
            }
        }

        // Exceptions thrown by the transformer's own transform are outside the try block, so they
        // reach the caller.
        if(this.transformers.containsKey(tplName)) {
            this.transformers.get(tplName).transform(page, provider, position, offset);
        }
    }

}
