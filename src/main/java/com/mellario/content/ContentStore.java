package com.mellario.content;

import java.util.List;

/**
 * コンテンツの保存先
 */
public interface ContentStore 
{
	/**
	 * 用意されているキーの一覧を返す
	 */
    public List<String> getKeys();
    
	/**
	 * 保管する
	 */
    public String store( byte[] content );
    
	/**
	 * 取り出す
	 */
    public byte[] fetch( String key );
    
	/**
	 * 削除する
	 */
    public boolean remove( String key );

    /**
     * 保存されているか確認する
     */
    public boolean contains( String key ); 
}
