package com.mellario.content;

import java.io.InputStream;
import java.util.Date;

/**
 * 管理されるコンテンツ
 */
public interface Content 
{
    /**
     * コンテンツの名称を取得する。
     */
    public String getName();

    /**
     * コンテンツのバイト列を取得する。
     */
    public InputStream getInputStream();

    /**
     * コンテンツの最終変更日時を返す
     */
    public Date getLastModified();
    
    /**
     * コンテンツのMD5値を返す
     */
    public byte[] getMd5();
    
    /**
     * コンテンツのMD5値を16進表現の文字列で返す
     */
    public String getMd5AsString();
    
    /**
     * コンテンツのサイズを返す
     */
    public int getSize();
}
