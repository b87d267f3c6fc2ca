package com.mellario.content;

import com.mellario.util.Transformer;

/**
 * beanが対象となっているcontentを保管しているパスを作成する
 */
public interface Bean2PathTransformer extends Transformer<Object,String> {

}
