/*
 * Turns a thread's HTML page, received as raw byte chunks during an update, into dat-format lines.
 * doUpdateThread sets up the parse buffers and stage, runs the inherited update with false, and
 * clears the buffers afterwards. appendToDatFile splits the incoming bytes into complete lines,
 * decodes them with the board charset and feeds each one to createDatLine. createDatLine is a
 * tag-driven state machine that keeps its stage and partial text across lines. writeRes rebuilds
 * each finished post as name<>mail<>date<>message<>title, writes it to the dat stream and creates
 * the res item.
 */
package org.welrazo.v2c;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class V2CMachiThreadRes extends V2CBBSThreadRes {
  /**
   * コンストラクタ
   */
  public V2CMachiThreadRes( V2CThreadPanel panel ){
    super( panel );
  }
  public V2CMachiThreadRes( V2CThreadItem threadItem ){
    super( threadItem );
  }

  boolean doUpdateThread( boolean bCheck ){
    // A title buffer exists only when nRes0 is not positive; a null sbTitle stops title capture in
    // both createDatLine and writeRes.
    sbTitle = (nRes0 > 0) ? null : new StringBuffer();
    sbResHeader = new StringBuffer();
    sbResMessage = new StringBuffer();
    bDL = false;
    // Stage -1 means no "<dl>" has been seen yet in this update.
    nHTMLParseStage = -1;

    // The bCheck argument is not forwarded; the parent always receives false.
    boolean result = super.doUpdateThread( false );

    // ファイルの終わりまで終了
    bFileEndMatch = true;

    sbTitle = null;
    sbResHeader = null;
    sbResMessage = null;

    return result;
  }

  boolean appendToDatFile( byte abyte0[], int nBytes ){
    // nTotal counts the leftover partial-line bytes kept from the last call plus the new chunk.
    int nTotal = ipcBufUpd + nBytes;

    // cBufUpdに足りなければ拡張
    if( cBufUpd.length < nTotal ){
      // Doubles the buffer and copies over only the ipcBufUpd leftover bytes, which stay at the
      // front.
      byte tmp[] = new byte[ cBufUpd.length * 2 ];
      System.arraycopy( cBufUpd, 0, tmp, 0, ipcBufUpd );
      cBufUpd = tmp;
    }

    // cBufUpdにコピー
    System.arraycopy( abyte0, 0, cBufUpd, ipcBufUpd, nBytes );
    int ibegin = 0;
    // Each newline-terminated slice, excluding the '\n', is decoded as one line.
    for( int iend = ipcBufUpd; iend < nTotal; iend++ ){
      if( cBufUpd[ iend ] == '\n' ){
        try{
          String line = new String( cBufUpd, ibegin, iend - ibegin, vBBS.getCharsetString() );
          createDatLine( line );
        }catch( UnsupportedEncodingException uee ){
        }catch( IOException e ){
          // A write failure aborts the append with false, while a decoding failure only drops that
          // line.
          return false;
        }
        ibegin = iend = iend + 1;
      }
    }

    // Bytes after the last newline move to the buffer front for the next call, e.g. with 3
    // leftover and 10 new bytes and ibegin 9, 4 bytes are kept.
    ipcBufUpd = nTotal - ibegin;
    System.arraycopy( cBufUpd, ibegin, cBufUpd, 0, ipcBufUpd );
    return true;
  }

  /**
   * HTMLの1行を解析し、レスが揃ったらdatに書き込む
   */
  void createDatLine( String line ) throws IOException{
    // i is the search position within the line, so several tags on one line are handled in
    // sequence.
    int i = 0;
    loop: while( true ){
      int j = 0;
      switch( nHTMLParseStage ){
      case -1:      // 〜 "<dl>"(出現していなかったら-1)
        // Cases without a break fall through on purpose, so parsing continues on the same line
        // after each tag.
        if( (j = line.indexOf( "<dl>" )) >= 0 ){
          // "<dl>"発見
          i = j + 4;
          nHTMLParseStage = 0;
        }else{
          break loop;
        }
      case 0:        // タイトル行を求める状態
        // "<dt>"発見
        if( (j = line.indexOf( "<dt>", i )) >= 0 ){
          // bDL ensures only text before the first "<dt>" is taken as the title.
          if( !bDL && (sbTitle != null) ){
            sbTitle.append( line.substring( i, j ) );
            bDL = true;
          }
          i = j + 4;
          nHTMLParseStage = 1;
        }else{
          if( !bDL && (sbTitle != null) ){
            sbTitle.append( line.substring( i ) );
          }
          break loop;
        }

      case 1:        // digit行まで (優先)("</dt>") またはmessage行まで("<dd>")
        int state = -1, searchLen = 0;
        // "</dt>" is checked before "<dd>", so it wins even when "<dd>" appears earlier on the
        // line.
        if( (j = line.indexOf( "</dt>", i )) >= 0 ){
          // "</dt>"発見
          state = 2;
          searchLen = 5;
        }else if( (j = line.indexOf( "<dd>", i )) >= 0 ){
          // "<dd>"発見
          state = 3;
          searchLen = 4;
        }
        if( state >= 0 ){
          // "</dt>"か"<dd>"の手前まで
          sbResHeader.append( line.substring( i, j ) );

          i = j + searchLen;
          nHTMLParseStage = state;
        }else{
          if( i == 0 ){
            sbResHeader.append( line );
          }else{
            sbResHeader.append( line.substring( i ) );
          }
          break loop;
        }
        break;

      case 2:        // message行開始まで
        if( (j = line.indexOf( "<dd>", i )) >= 0 ){
          i = j + 4;
          nHTMLParseStage = 3;
        }else{
          break loop;
        }
      case 3:        // message内
        state = -1;
        searchLen = 0;
        // The search order is "</dd>", then "<dt>", then "<table", by preference and not by
        // position; "<table" moves to stage 4.
        if( (j = line.indexOf( "</dd>", i )) >= 0 ){
          // "</dd>"発見
          state = 0;
          searchLen = 5;
        }else if( (j = line.indexOf( "<dt>", i )) >= 0 ){
          // "<dt>"発見
          state = 1;
          searchLen = 4;
        }else if( (j = line.indexOf( "<table", i )) >= 0 ){
          // "<table"発見
          state = 4;
          searchLen = 6;
        }
        if( state >= 0 ){
          // 見つかったタグの手前まで
          sbResMessage.append( line.substring( i, j ) );
          int nextIndex = j + searchLen;

          // Only the first written post carries the title, because sbTitle is nulled right after.
          writeRes( sbResHeader, sbResMessage, sbTitle );

          if( sbTitle != null ){
            sbTitle = null;
          }
          sbResHeader.setLength( 0 );
          sbResMessage.setLength( 0 );

          i = j + 4;
          nHTMLParseStage = state;
        }else{
          if( i == 0 ){
            sbResMessage.append( line );
          }else{
            sbResMessage.append( line.substring( i ) );
          }
          break loop;
        }
        break;

      default:
        // Stage 4 stops all further parsing until the next doUpdateThread resets the stage.
        break loop;
      }
    }
  }

  /**
   * ヘッダ部とメッセージ部からdat形式の1行を作り、datに書き込む
   */
  private void writeRes( StringBuffer sbHeader, StringBuffer sbMessage, StringBuffer sbTtl ) throws IOException{
    String mailto = null;
    int head = 0;
    int k;

    // 名前部分
    if( (head = sbHeader.indexOf( " 名前：" )) >= 0 ){
      sbHeader.replace( head, head + " 名前：".length(), "<>" );
      head += 2;
      // A mail link only counts when it starts right at the name; its address is kept and its
      // markup removed.
      if( (k = sbHeader.indexOf( sMailTagStart, head )) == head ){
        // メールアドレスあり
        if( (k = sbHeader.indexOf( sMailTagEnd, k )) > 0 ){
          mailto = sbHeader.substring( head + sMailTagStart.length(), k );
          sbHeader.delete( head, k + sMailTagEnd.length() );
          // remove </a>
          k = sbHeader.indexOf( "</a>", head );
          if( k >= head ){
            sbHeader.delete( k, k + "</a>".length() );
          }
        }
      }
    }else{
      return;
    }
    int nameHead = head;

    // 日付
    if( (head = sbHeader.indexOf( " 投稿日： " )) >= 0 ){
      sbHeader.replace( head, head + " 投稿日： ".length(), "<>" );
    }else{
      return;
    }

    // 太字を削除
    java.util.regex.Matcher m = pBoldStartTag.matcher( sbHeader );
    // Bold markup counts only when it lies between the name and the date marker; the text up to
    // "<b> " and from the last " </b>" to the marker is cut, and head moves back by both lengths.
    if( m.find( nameHead ) ){
      if( m.end() < head ){
        int ste = m.end(), endst = m.end();
        Matcher mend = pBoldEndTag.matcher( sbHeader );
        while( mend.find( ste ) ){
          if( mend.start() >= head ){
            break;
          }
          ste = mend.end();
          endst = mend.start();
        }
        if( ste > m.end() ){
          sbHeader.delete( endst, head );
          sbHeader.delete( nameHead, m.end() );
          head -= (head - endst) + (m.end() - nameHead);
        }
      }
    }

    // メールアドレスをdat形式の位置に挿入
    int insertIndex = head + 2;
    if( mailto != null ){
      if( mailto.length() > 0 ){
        sbHeader.insert( insertIndex, mailto );
        insertIndex += mailto.length();
      }
    }
    sbHeader.insert( insertIndex, "<>" );
    insertIndex += 2;

    // 日時
    java.util.regex.Matcher mdt = pDateSec.matcher( sbHeader );
    // The pattern with seconds is tried first and then the minutes-only one; without a date match
    // the post is dropped.
    if( !mdt.find( insertIndex ) ){
      mdt = pDate.matcher( sbHeader );
      if( !mdt.find( insertIndex ) ){
        return;
      }
    }
    sbHeader.insert( mdt.end(), "<>" );
    insertIndex = mdt.end() + 2;
    if( sbHeader.charAt( insertIndex ) == ' ' ){
      sbHeader.deleteCharAt( insertIndex );
    }
    if( (k = sbHeader.indexOf( "<br>", insertIndex )) > 0 ){
      if( (k == sbHeader.length() - 4)  ){
        sbHeader.setLength( sbHeader.length() - 4 );
      }
    }

    // タグを削除し、前後の"[ "と" ]"を取り除く
    removeTags( sbHeader, insertIndex );
    if( sbHeader.length() > insertIndex + 3 ){
      if( (sbHeader.charAt( insertIndex ) == '[') &&
          (sbHeader.charAt( insertIndex + 1 ) == ' ') ){
        int j = sbHeader.length();
        if( (sbHeader.charAt( j - 2 ) == ' ') &&
            (sbHeader.charAt( j - 1 ) == ']') ){
          sbHeader.delete( j - 2, j );
          sbHeader.delete( insertIndex, insertIndex + 2 );
        }
      }
    }

    // 末尾の<br><br>を削除
    removeLastBr( sbMessage );
    sbMessage.append( "<>" );

    // メッセージ部にタイトルを追加
    if( sbTtl != null ){
      removeTags( sbTtl );
      sbMessage.append( sbTtl.toString() );
    }
    sbMessage.append( "<>" );

    // メッセージ部をヘッダ部にくっつける
    sbHeader.insert( insertIndex, sbMessage );
    sbHeader.append( '\n' );

    // byte配列を生成
    byte obyte0b[] = null;
    try{
      obyte0b = sbHeader.toString().getBytes( vBBS.getCharsetString() );
    }catch( UnsupportedEncodingException uee ){
    }

    // datに書き込み
    OutputStream output = getDatOutputStream();
    // Without an output stream nothing is written and no res item is made.
    if( output == null ){
      return;
    }else{
      output.write( obyte0b );
    }

    // 内部データ作成
    createResItemFromBytes( obyte0b, obyte0b.length, true );
  }

  void removeLastBr( StringBuffer sb ){
    int length = sb.length();
    // Only a "<br><br>" that ends the buffer is removed.
    if( sb.lastIndexOf( "<br><br>" ) == length - 8 ){
      sb.setLength( length - 8 );
    }
  }

  void removeTags( StringBuffer sb ){
    removeTags( sb, 0 );
  }

  void removeTags( StringBuffer sb, int istart ){
    int i, j;
    // The search restarts at istart after each deletion; an unclosed "<" stops stripping.
    while( (i = sb.indexOf( "<", istart )) >= 0 ){
      if( (j = sb.indexOf( ">", i + 1 )) < 0 ){
        break;
      }else{
        sb.delete( i, j + 1 );
      }
    }
  }


  // HTMLパース過程で必要な変数
  int nHTMLParseStage;
  boolean bDL;
  StringBuffer sbTitle, sbResHeader, sbResMessage;

  // HTMLパース時に使用する正規表現
  static final java.util.regex.Pattern pDate =
    java.util.regex.Pattern.compile( "\\d{4}/\\d{2}/\\d{2}\\(.\\) \\d{2}:\\d{2}(?: ID:[\\w/.]{8})?" );

  static final java.util.regex.Pattern pDateSec =
    java.util.regex.Pattern.compile( "\\d{4}/\\d{2}/\\d{2}\\(.\\) \\d{2}:\\d{2}:\\d{2}(?: ID:[\\w/.]{8})?" );

  /**
   * The bold tags include their adjacent space, which is removed with them.
   */
  static final java.util.regex.Pattern pBoldStartTag =
    java.util.regex.Pattern.compile( "<[bB]> " );

  static final java.util.regex.Pattern pBoldEndTag =
    java.util.regex.Pattern.compile( " </[bB]>" );

  // HTML用文字列
  static final String sMailTagStart = "<a href=\"mailto:";
  static final String sMailTagEnd = "\">";
}
