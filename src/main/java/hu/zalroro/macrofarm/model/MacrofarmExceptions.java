/*
 * Collects several throwables into one exception that can be thrown after all steps have run. It
 * maps the first collected throwable to an ExceptionCode, and that code to a string resource id
 * for display. The usual sequence is AddException for each failure, then ThrowIfNotEmpty, which
 * throws this same object if anything was collected. The catching side then calls GetExceptionCode
 * or GetExceptionTextId. Only the first entry decides the code; later entries are kept but don't
 * affect the mapping.
 */
package hu.zalroro.macrofarm.model;

import hu.zalroro.corelibrary.jsonrpc.JsonRpcException;
import hu.zalroro.macrofarm.R;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;

import org.json.JSONException;

public class MacrofarmExceptions extends Exception {
    /**
     * Insertion order matters, because the entry at index 0 alone decides the code.
     */
    ArrayList<Throwable> collectedExceptions = new ArrayList<Throwable>();

    public MacrofarmExceptions() {
    }

    public void AddException(Throwable e) {
        collectedExceptions.add(e);
    }

    public void ThrowIfNotEmpty() throws MacrofarmExceptions {
        if (HasException()) {
            // Throws this instance itself, so the catcher receives every collected throwable.
            throw this;
        }
    }

    public ExceptionCode GetExceptionCode(){
        // An empty collection gives NO_EXCEPTION, which GetExceptionTextId turns into the generic
        // unknown text.
        if(collectedExceptions.size() == 0 ){
            return ExceptionCode.NO_EXCEPTION;
        }
        Throwable firstEx = collectedExceptions.get(0);
        // Tested before the other types, so a JsonRpcException keeps its specific mapping even if
        // it also matches a later type. Its numeric code selects the result: for example -203
        // yields User_banned. Any code not listed gives UNKNOWN_JSON_ERROR.
        if (firstEx instanceof JsonRpcException){
            int code = ((JsonRpcException) firstEx).getErrorCode();
            switch (code){
                // Code -32700 and a JSONException both end up as JSON_PARSER_ERROR.
                case -32700:
                    return ExceptionCode.JSON_PARSER_ERROR;
                case -32600:
                    return ExceptionCode.INVALID_REQUEST;
                case -32601:
                    return ExceptionCode.METHOD_NOT_FOUND;
                case -32602:
                    return ExceptionCode.INCVALID_PARAMS;
                case -32603:
                    return ExceptionCode.INTERNAL_ERROR;
                case -32800:
                    return ExceptionCode.Not_implemented;
                case -200:
                    return ExceptionCode.User_cant_login;
                case -201:
                    return ExceptionCode.Wrong_login;
                case -202:
                    return ExceptionCode.Non_valid_account;
                case -203:
                    return ExceptionCode.User_banned;
                case -204:
                    return ExceptionCode.User_deleted;
                case -205:
                    return ExceptionCode.Wrong_old_password;
                case -206:
                    return ExceptionCode.Unknown_email;
                case -250:
                    return ExceptionCode.Wrong_coordinates;
                default:
                    return ExceptionCode.UNKNOWN_JSON_ERROR;
            }
        }
        if (firstEx instanceof SQLException){
            return ExceptionCode.DATABASE_ERROR;
        }
        // An IOException, including any subclass, is reported as NO_INTERNET.
        if (firstEx instanceof IOException){
            return ExceptionCode.NO_INTERNET;
        }
        if (firstEx instanceof JSONException){
            return ExceptionCode.JSON_PARSER_ERROR;
        }
        // A NullPointerException is mapped to NO_CACHED_CONTENT.
        if (firstEx instanceof NullPointerException){
            return ExceptionCode.NO_CACHED_CONTENT;
        }

        return ExceptionCode.UNKNOWN_ERROR;
    }

    public int GetExceptionTextId(){

        // Codes without a case here, such as NO_EXCEPTION, UNKNOWN_ERROR, UNKNOWN_JSON_ERROR,
        // DATABASE_ERROR and NO_CACHED_CONTENT, fall through to the generic unknown text.
        switch(this.GetExceptionCode()){
            case NO_INTERNET:
                return R.string.no_internet;
            case JSON_PARSER_ERROR:
                return R.string.parse_error;
            case INVALID_REQUEST:
                return R.string.invalid_request;
            case METHOD_NOT_FOUND:
                return R.string.METHOD_NOT_FOUND;
            case INCVALID_PARAMS:
                return R.string.INCVALID_PARAMS;
            case INTERNAL_ERROR:
                return R.string.INTERNAL_ERROR;
            case Not_implemented:
                return R.string.Not_implemented;
            case User_cant_login:
                return R.string.Felhasznalo_nincsen_belepve;
            case Wrong_login:
                return R.string.Hibas_login_adatok;
            case Non_valid_account:
                return R.string.Felhasznaloi_fiok_meg_nincsen_megeresetve;
            case User_banned:
                return R.string.Felhasznalo_letiltva;
            case User_deleted:
                return R.string.Felhasznala_torolve;
            case Wrong_old_password:
                return R.string.Hibas_regi_jelszo;
            case Unknown_email:
                return R.string.Ismeretlen_emailcim;
            case Wrong_coordinates:
                return R.string.A_Kordinatak_kivul_esnek_a_megengedettbol;
            default:
                return R.string.unknown;
        }
    }

    public boolean HasException() {
        return collectedExceptions.size() > 0;
    }

    /**
     * GetExceptionTextId switches on these constants, so a new constant needs a case there to get
     * its own text instead of the generic one.
     */
    public enum ExceptionCode {
        NO_EXCEPTION,
        UNKNOWN_ERROR,
        JSON_PARSER_ERROR,
        INVALID_TOKEN,
        UNKNOWN_JSON_ERROR,
        DATABASE_ERROR,
        NO_INTERNET,
        INVALID_REQUEST,
        NO_CACHED_CONTENT,
        METHOD_NOT_FOUND,
        INCVALID_PARAMS,
        INTERNAL_ERROR,
        Parse_error,
        Not_implemented,
        User_cant_login,
        Wrong_login,
        Non_valid_account,
        User_banned,
        User_deleted,
        Wrong_old_password,
        Unknown_email,
        Wrong_coordinates
    }

}
