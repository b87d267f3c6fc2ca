package com.mellario.content;

import java.util.Date;

/**
 * 可変コンテンツ情報
 */
public interface MutableContent extends Content 
{
    /**
     * コンテンツのバイト列を設定する
     */
    public void initData( byte[] data ); 
    
    /**
     * コンテンツの名称を設定する
     */
    public void setName( String name );
    
    /**
     * コンテンツ最終変更日時を設定する
     */
    public void setLastModified( Date date );
}
