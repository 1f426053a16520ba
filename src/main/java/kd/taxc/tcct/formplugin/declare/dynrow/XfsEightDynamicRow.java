/*
 * Builds the rows for the dynamic section of the consumption-tax attachment form from the
 * organisation's tax card. Each tax-card entry whose validity window covers the requested period
 * becomes one map holding the tax item id, the quota rate, the proportional rate as a fraction,
 * and the quota unit. All keys carry the "xfseightrow#" prefix. A card with no entries yields one
 * placeholder row with zero rates, and a missing card yields an empty list.
 */
package kd.taxc.tcct.formplugin.declare.dynrow;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.util.CollectionUtils;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicListBasePlugin;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;
import kd.taxc.tcct.formplugin.utils.DeclareUtil;

/**
 * 消费税附表八单据动态获取动态行
 */
public class XfsEightDynamicRow extends AbstractDynamicListBasePlugin {


    @Override
    public List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo) {
        // Starts empty, and is returned empty when the organisation has no tax card.
        List<Map<String, Object>> maps =new ArrayList<>(8) ;
        String orgId = bussinessParamsVo.getOrgId();
        Date startDate = bussinessParamsVo.getStartDate();
        Date endDate = bussinessParamsVo.getEndDate();
        DynamicObject taxCard = DeclareUtil.getTaxCard(orgId);
        if(taxCard!=null){
            DynamicObjectCollection xfsentity = taxCard.getDynamicObjectCollection("xfsentity");
            if(!CollectionUtils.isEmpty(xfsentity)){
                for (DynamicObject object : xfsentity) {
                    Date xfsstartdate = object.getDate("xfsstartdate");
                    Date xfsenddate = object.getDate("xfsenddate");
                    // Both bounds are inclusive. An entry that starts before the request start and
                    // has no end date is included. An entry that ends before the request end is
                    // skipped.
                    if (startDate.compareTo(xfsstartdate) >= 0 && (xfsenddate == null || endDate.compareTo(xfsenddate) <= 0)) {
                        DynamicObject xfstaxitemrate = object.getDynamicObject("xfstaxitemrate");
                        Map<String, Object> resultMap =new HashMap<>(8);
                        // The first column holds only the tax item's id, not the item itself.
                        resultMap.put("xfseightrow#xfsysxfpmc",xfstaxitemrate.get("id"));

                        String quotataxrate = xfstaxitemrate.getString("quotataxrate");
                        // A blank quota rate becomes zero; otherwise the text is parsed exactly as
                        // a BigDecimal.
                        resultMap.put("xfseightrow#xfsdesl",StringUtil.isBlank(quotataxrate)? BigDecimal.ZERO :new BigDecimal(quotataxrate));
                        String proportionaltaxrate = xfstaxitemrate.getString("proportionaltaxrate").replace("%", "");
                        // The proportional rate is stored as percent text. "12.5%" becomes 12.5 /
                        // 100 = 0.125, kept exact.
                        resultMap.put("xfseightrow#xfsblsl",StringUtil.isBlank(proportionaltaxrate)? BigDecimal.ZERO :new BigDecimal(proportionaltaxrate).divide(BigDecimal.valueOf(100)));
                        resultMap.put("xfseightrow#xfsjldw",xfstaxitemrate.get("quotaunit"));
                        maps.add(resultMap);
                    }
                }
            }else {
                // When the card has no entries, this single row keeps the section from being
                // empty: empty text for the item and unit, and zero for both rates.
                Map<String, Object> resultMap =new HashMap<>(8);
                resultMap.put("xfseightrow#xfsysxfpmc","");
                resultMap.put("xfseightrow#xfsdesl",BigDecimal.ZERO);
                resultMap.put("xfseightrow#xfsblsl",BigDecimal.ZERO);
                resultMap.put("xfseightrow#xfsjldw","");
                maps.add(resultMap);
            }
        }
        return maps;
    }




}
