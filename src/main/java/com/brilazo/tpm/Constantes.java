/*
 * Declares the Retrofit endpoint interfaces the app uses to talk to a password-manager REST API
 * (version 4), and keeps the app's shared state in public static fields. Each interface maps a
 * relative path, HTTP verb, path parameters, optional unlock-reason header and JSON body to a
 * typed Call; the Retrofit client built elsewhere against API_BASE_URL turns these declarations
 * into working requests. The static lists, ids and detail objects are plain mutable globals with
 * no synchronization, so whichever code assigns them last wins. Object fields start as null and
 * int fields start as 0 until something assigns them.
 */
package com.brilazo.tpm;

import com.brilazo.tpm.Items.GeneratePassword;
import com.brilazo.tpm.Items.Item_Definition_Custom_Fields;
import com.brilazo.tpm.Items.Item_Detall_Password;
import com.brilazo.tpm.Items.Item_Detall_Project;
import com.brilazo.tpm.Items.Item_Menu;
import com.brilazo.tpm.Items.Item_Password;
import com.brilazo.tpm.Items.Item_PasswordEdit;
import com.brilazo.tpm.Items.Item_PasswordNew;
import com.brilazo.tpm.Items.Item_Project;
import com.brilazo.tpm.Items.Item_ProjectEdit;
import com.brilazo.tpm.Items.Item_ProjectNew;
import com.brilazo.tpm.Items.Item_Reason;
import com.brilazo.tpm.Items.Item_Security_User;
import com.brilazo.tpm.Items.Item_id;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

public class Constantes {
    /**
     * Non-final, so any class can overwrite these login values at run time; nothing in this class
     * reads them.
     */
    public static String loginuser = "demo_user";
    public static String loginpassword = "PASSWORD_PLACEHOLDER";

    /**
     * Retrofit requires a base URL that ends in "/", and every endpoint below is written without a
     * leading slash, so each path resolves beneath "base/" rather than replacing it from the host
     * root.
     */
    public static String API_BASE_URL = "https://server.example/base/";
    public static String nameUsuari = "";
    /**
     * These lists stay null until assigned, so readers must handle null as well as an empty list.
     */
    public static List<Item_Password> items_password;
    public static List<Item_Password> items_password_project;
    public static List<Item_Project> items_project;
    public static List<Item_Security_User> items_security;
    public static List<Item_Menu> items_menu;
    /**
     * idUsuari and idDetall default to 0 until assigned, so 0 cannot be told apart from "not yet
     * set" without extra state.
     */
    public static int idUsuari;
    public static int idDetall;
    /**
     * Cached detail objects shared by reference between all code that touches them, and null
     * before the first assignment.
     */
    public static Item_Detall_Password item_detall_password;
    public static Item_Detall_Project item_detall_project;
    public static String UserRole;
    public static List<Item_Reason> list_reasons;

    /**
     * The call declares no credential header, so any authentication must be added by the client
     * that builds this service; it simply fetches the password list.
     */
    public interface LoginService {
        @GET("index.php/api/v4/passwords.json")
        Call<List<Item_Password>> basicLogin();
    }

    /**
     * The int page is substituted into the path, so page 3 requests passwords/page/3.json; the
     * archived and favorite pagination services below follow the same pattern.
     */
    public interface ActivePasswordPaginationService {
        //index.php/api/v4/passwords/page/10.json
        @GET("index.php/api/v4/passwords/page/{page}.json")
        Call<List<Item_Password>> activePasswordPagination(@Path("page") int page);
    }

    public interface ArchivedPasswordPaginationService {
        //index.php/api/v4/passwords/archived/page/10.json
        @GET("index.php/api/v4/passwords/archived/page/{page}.json")
        Call<List<Item_Password>> archivedPasswordPagination(@Path("page") int page);
    }

    public interface FavoritePasswordPaginationService {
        //index.php/api/v4/passwords/favorite/page/10.json
        @GET("index.php/api/v4/passwords/favorite/page/{page}.json")
        Call<List<Item_Password>> favoritePasswordPagination(@Path("page") int page);
    }

    public interface PasswordDetalleService {
        /**
         * Both methods hit the same URL; the Locked form adds the caller's text as the
         * X-Unlock-Reason header, which the server expects before it reveals a locked password.
         */
        @GET("index.php/api/v4/passwords/{id}.json")
        Call<Item_Detall_Password> PasswordDetalle(@Path("id") String id);

        @GET("index.php/api/v4/passwords/{id}.json")
        Call<Item_Detall_Password> PasswordDetalleLocked(@Header("X-Unlock-Reason") String unlock_reason, @Path("id") String id);

    }

    /**
     * Unlike the other services, this interface is package-private, so only code in
     * com.brilazo.tpm can declare or call it.
     */
    interface PasswordEditService {
        /**
         * The body object is serialized by the client's converter, and the same object type is
         * what the response is parsed into.
         */
        @PUT("index.php/api/v4/passwords/{id}.json")
        Call<Item_PasswordEdit> PasswordEdit(@Path("id") String id,
                                             @Body Item_PasswordEdit item_passwordEdit);

        /**
         * Same PUT as above, plus the X-Unlock-Reason header needed when the password is locked.
         */
        @PUT("index.php/api/v4/passwords/{id}.json")
        Call<Item_PasswordEdit> PasswordEditLocked(
                @Header("X-Unlock-Reason") String unlock_reason,
                @Path("id") String id,
                @Body Item_PasswordEdit item_passwordEdit);
    }

    /**
     * Creation returns only an Item_id wrapper rather than the full password, so callers needing
     * details must fetch them separately.
     */
    public interface PasswordNewService {
        //index.php/api/v4/passwords.json  POST
        @POST("index.php/api/v4/passwords.json")
        Call<Item_id> PasswordNew(@Body Item_PasswordNew item_passwordnew);
    }

    /**
     * A DELETE whose response is parsed as a password detail; the Locked variant again carries the
     * unlock reason.
     */
    public interface PasswordDeleteService {
        //index.php/api/v4/passwords/257.json DELETE
        @DELETE("index.php/api/v4/passwords/{id}.json")
        Call<Item_Detall_Password> PasswordDelete(@Path("id") String id);

        @DELETE("index.php/api/v4/passwords/{id}.json")
        Call<Item_Detall_Password> PasswordDeleteLocked(@Header("X-Unlock-Reason") String unlock_reason, @Path("id") String id);
    }

    /**
     * Unlike FavoritePasswordPaginationService, this fetches the favorite list without a page
     * number.
     */
    public interface PasswordFavoriteService {
        //index.php/api/v4/passwords/favorite.json
        @GET("index.php/api/v4/passwords/favorite.json")
        Call<List<Item_Password>> PasswordFavorite();
    }

    /**
     * Shares its path with PasswordUnSetFavoriteService; only the verb differs, POST marking the
     * password as favorite.
     */
    public interface PasswordSetFavoriteService {
        // index.php/api/v4/favorite_passwords/257.json
        @POST("index.php/api/v4/favorite_passwords/{id}.json")
        Call<List<Item_Password>> PasswordSetFavorite(@Path("id") String id);
    }

    /**
     * DELETE on the same favorite_passwords path removes the mark.
     */
    public interface PasswordUnSetFavoriteService {
        // index.php/api/v4/favorite_passwords/257.json
        @DELETE("index.php/api/v4/favorite_passwords/{id}.json")
        Call<List<Item_Password>> PasswordUnSetFavorite(@Path("id") String id);
    }

    public interface PasswordArchivedService {
        //index.php/api/v4/passwords/archived.json
        @GET("index.php/api/v4/passwords/archived.json")
        Call<List<Item_Password>> PasswordArchived();
    }

    /**
     * Custom fields are updated on their own sub-resource with a definition body, separate from
     * PasswordEditService's PUT on the password itself.
     */
    public interface UpdateCustomService {
        ///index.php/api/v4/passwords/{id}/custom_fields.json
        @PUT("index.php/api/v4/passwords/{id}/custom_fields.json")
        Call<Item_PasswordEdit> UpdateCustom(@Path("id") String id,
                                             @Body Item_Definition_Custom_Fields item_definition_custom_fields);

        /**
         * Locked variant of the custom-field update, adding the X-Unlock-Reason header.
         */
        @PUT("index.php/api/v4/passwords/{id}/custom_fields.json")
        Call<Item_PasswordEdit> UpdateCustomLocked(@Header("X-Unlock-Reason") String unlock_reason,
                                                   @Path("id") String id,
                                                   @Body Item_Definition_Custom_Fields item_definition_custom_fields);
    }

    public interface LockPasswordService {

        /**
         * Locking takes no reason, and the response is declared as a raw String rather than a
         * model type.
         */
        @PUT("index.php/api/v4/passwords/{id}/lock.json")
        Call<String> LockPassword(@Path("id") String id);
    }

    public interface UNLockPasswordService {

        /**
         * Unlocking exists only in a reason-carrying form, so a caller must always supply the
         * X-Unlock-Reason text.
         */
        @PUT("index.php/api/v4/passwords/{id}/unlock.json")
        Call<String> UNLockPasswordLocked(@Header("X-Unlock-Reason") String unlock_reason, @Path("id") String id);
    }

    /**
     * Unpaginated project list; ProjectServicePagination below requests the same data one page at
     * a time.
     */
    public interface ProjectService {
        //index.php/api/v4/projects.json
        @GET("index.php/api/v4/projects.json")
        Call<List<Item_Project>> basicProject();

    }

    public interface ProjectServicePagination {
        //index.php/api/v4/projects/page/10.json
        @GET("index.php/api/v4/projects/page/{page}.json")
        Call<List<Item_Project>> basicProjectPagination(@Path("page") int page);

    }

    public interface ArchivedProjectPaginationService {
        //index.php/api/v4/projects/archived/page/10.json
        @GET("index.php/api/v4/projects/archived/page/{page}.json")
        Call<List<Item_Project>> archivedProjectPagination(@Path("page") int page);
    }

    public interface FavoriteProjectPaginationService {
        //index.php/api/v4/projects/favorite/page/10.json
        @GET("index.php/api/v4/projects/favorite/page/{page}.json")
        Call<List<Item_Project>> favoriteProjectPagination(@Path("page") int page);
    }

    public interface ProjectDetalleService {
        @GET("index.php/api/v4/projects/{id}.json")
        Call<Item_Detall_Project> ProjectDetalle(@Path("id") String id);
    }

    /**
     * Lists the passwords belonging to one project, chosen by the id path segment.
     */
    public interface ProjectDetallePasswordService {
        @GET("index.php/api/v4/projects/{id}/passwords.json")
        Call<List<Item_Password>> ProjectPasswordDetalle(@Path("id") String id);
    }

    /**
     * Two path parameters: id 5 with page 2 requests projects/5/passwords/page/2.json.
     */
    public interface ProjectDetallePasswordServicePagination {
        //index.php/api/v4/projects/1/passwords/page/{page}.json
        @GET("index.php/api/v4/projects/{id}/passwords/page/{page}.json")
        Call<List<Item_Password>> ProjectPasswordDetallePagination(@Path("id") String id,@Path("page") int page);
    }

    /**
     * Project edits have no unlock-reason variant, unlike the password services.
     */
    public interface ProjectEditService {
        @PUT("index.php/api/v4/projects/{id}.json")
        Call<Item_ProjectEdit> ProjectEdit(@Path("id") String id,
                                           @Body Item_ProjectEdit item_projectEdit);
    }

    /**
     * Like password creation, project creation returns only an Item_id wrapper.
     */
    public interface ProjectNewService {
        @POST("index.php/api/v4/projects.json")
        Call<Item_id> ProjectNew(@Body Item_ProjectNew item_projectNew);
    }

    public interface ProjectDeleteService {
        @DELETE("index.php/api/v4/projects/{id}.json")
        Call<Item_Detall_Project> ProjectDelete(@Path("id") String id);
    }

    public interface ProjectFavoriteService {
        //index.php/api/v4/projects/favorite.json
        @GET("index.php/api/v4/projects/favorite.json")
        Call<List<Item_Project>> ProjectFavorite();
    }

    /**
     * Sets the project favorite with POST on favorite_projects; ProjectUnSetFavoriteService
     * removes it with DELETE on the same path.
     */
    public interface ProjectSetFavoriteService {
        // index.php/api/v4/favorite_projects/257.json
        @POST("index.php/api/v4/favorite_projects/{id}.json")
        Call<List<Item_Project>> ProjectSetFavorite(@Path("id") String id);
    }

    public interface ProjectUnSetFavoriteService {
        // index.php/api/v4/favorite_projects/257.json
        @DELETE("index.php/api/v4/favorite_projects/{id}.json")
        Call<List<Item_Project>> ProjectUnSetFavorite(@Path("id") String id);
    }

    /**
     * Archiving and unarchiving are separate PUT sub-resources, and each responds with a project
     * detail.
     */
    public interface ProjectSetArchivedService {
        // index.php/api/v4/projects/112/archive.json
        @PUT("index.php/api/v4/projects/{id}/archive.json")
        Call<Item_Detall_Project> ProjectSetArchived(@Path("id") String id);
    }

    public interface ProjectUnSetArchivedService {
        // index.php/api/v4/projects/112/unarchive.json
        @PUT("index.php/api/v4/projects/{id}/unarchive.json")
        Call<Item_Detall_Project> ProjectUnSetArchived(@Path("id") String id);
    }

    public interface ProjectArchivedService {
        //index.php/api/v4/projects/archived.json
        @GET("index.php/api/v4/projects/archived.json")
        Call<List<Item_Project>> ProjectArchived();
    }

    /**
     * Returns the users with access to a project, parsed into the same Item_Security_User list
     * type as password security.
     */
    public interface ProjectSecurityService {
        //index.php/api/v4/projects/7/security.json
        @GET("index.php/api/v4/projects/{id}/security.json")
        Call<List<Item_Security_User>> ProjectSecurity(@Path("id") String id);
    }

    public interface PasswordSecurityService {
        //index.php/api/v4/passwords/7/security.json
        @GET("index.php/api/v4/passwords/{id}/security.json")
        Call<List<Item_Security_User>> PasswordSecurity(@Path("id") String id);

        /**
         * Locked form of the password security lookup, carrying the X-Unlock-Reason header.
         */
        @GET("index.php/api/v4/passwords/{id}/security.json")
        Call<List<Item_Security_User>> PasswordSecurityLocked(@Header("X-Unlock-Reason") String unlock_reason, @Path("id") String id);
    }

    public interface PasswordDetallSearchService {
        @GET("index.php/api/v4/passwords/search/{term}.json")
        Call<List<Item_Password>> PasswordSearch(@Path("term") String term);
    }

    public interface ProjectsDetallSearchService {
        //index.php/api/v4/projects/search/{term}.json
        @GET("index.php/api/v4/projects/search/{term}.json")
        Call<List<Item_Project>> ProjectSearch(@Path("term") String term);
    }

    public interface GeneratePasswordService {
        /**
         * Asks the server to generate a new password value and parses the reply into
         * GeneratePassword.
         */
        @GET("index.php/api/v4/generate_password.json")
        Call<GeneratePassword> GeneratePassword();

    }

    public interface MenuService {
        /**
         * Fetches the subprojects of the project with the given id, parsed as Item_Menu entries.
         */
        @GET("index.php/api/v4/projects/{id}/subprojects.json")
        Call<List<Item_Menu>> GetMenu(@Path("id") String id);
    }

    public interface WhoIamService{
        /**
         * Returns the nested Item_Security_User.User type for the account the client is
         * authenticated as.
         */
        @GET("index.php/api/v4/users/me.json")
        Call<Item_Security_User.User> WhoIam();
    }


}
