/*
 * Downloads the board menu HTML from the board's menu URL and scans each line for board links. It
 * returns a flat list made of one category followed by a board entry for each link, each entry
 * referencing that category. It returns null on thread interruption, an empty or missing page, or
 * a read error.
 */
package org.welrazo.v2c;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.regex.Matcher;

import java.util.regex.Pattern;

/**
 * まちBBS用汎用板メニューツリー
 */
public class V2CMachiTreeModel extends V2CTreeModel{

    /**
     * コンストラクタ
     */
    public V2CMachiTreeModel( V2CBBS bbs ){
        super( bbs );
    }


    /**
     * 板メニューのHTMLを取得し、カテゴリと板の一覧を作る
     */
    @SuppressWarnings("unchecked")
	ArrayList getAndParseBBSMenu( boolean modal ){
        BufferedReader bufferedreader = null;

        String url = vBBS.getBBSMenuURLString();
        String sHTML = V2CHttpUtil.getHTMLFile( url );
        // Interruption is checked right after the download so a cancelled fetch yields no menu.
        if( Thread.currentThread().isInterrupted() ){
            return null;
        }
        if( sHTML == null || sHTML.length() == 0 ){
            return null;
        }
        bufferedreader = new BufferedReader( new StringReader( sHTML ) );

        // 一時的なデータ格納
        ArrayList vCategoryTmp = new ArrayList();
        // All boards go under this single category.
        BoardCategoryTmp categoryTmp = new BoardCategoryTmp( "まちBBS" );
        vCategoryTmp.add( categoryTmp );

        String line = null;
        try{
            while( (line = bufferedreader.readLine()) != null ){
                Matcher matcher = pEntry.matcher(line);
                int i = 0;
                // find(i) with i set to the previous match end collects every link on a line.
                for( ; matcher.find( i ); i = matcher.end() ){
                    // The link text and URL are passed to BoardTmp, which is tied to the category.
                    BoardTmp boardtmp = new BoardTmp( matcher.group( 2 ), matcher.group( 1 ), categoryTmp );
                    vCategoryTmp.add( boardtmp );
                }
            }
            bufferedreader.close();
            bufferedreader = null;
        }catch( IOException ioexception ){
            return null;
        }

        return vCategoryTmp;
    }

    /**
     * 板メニュー内のエントリーにマッチする正規表現
     */
    static Pattern pEntry = Pattern.compile(
        "<a href=\"(http://[\\w.+-]+\\.machi\\.to/[\\w.+-]+/)\"(?: target=\"_blank\")?>(.+?)</a>"
    );

}
