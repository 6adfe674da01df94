/*
 * Base for the DTOs that carries their error list. setSdkConnectionError replaces the list with
 * one entry, this instance's map describing a failed SDK connection.
 */
package jp.co.renrevia.integralcore.dtos;

import java.util.ArrayList;
import java.util.HashMap;

// エラー用共通クラス
public class AbstractDto {

    public ArrayList<HashMap<String, Object>> errors = null;

    private HashMap<String, Object> sdkConnectionError = new HashMap<String, Object>() {
        {
        put("errorType", "sdkConnectionError");
        put("message", "計測APIとの通信に失敗しました");
        }
    };

    // 通信エラーをエラー一覧にセットする
    public void setSdkConnectionError() {
        // A fresh list is built on each call, so earlier errors are dropped and exactly one entry
        // remains.
        this.errors = new ArrayList<>();
        this.errors.add(this.sdkConnectionError);
    }

}
