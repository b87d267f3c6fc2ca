package com.mellario.content;

import com.mellario.util.Transformer;

/**
 * パスが対象となっているcontentを取り出すための変換器
 *
 */
public interface Path2ContentTransformer extends Transformer<String,Object> {

}
