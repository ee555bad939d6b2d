/*
 * Management interface for user accounts: listing, adding, changing passwords, deleting, checking
 * credentials and stopping servers, with most operations taking a password to authorize the call.
 */
package com.taldatia.hippo.framework.admin;

import com.taldatia.hippo.framework.common.ServiceMBean;

public interface UserServiceMBean
    extends ServiceMBean {
  /**
   * The name begins with a colon, so it holds key properties without a domain.
   */
  public static final String OBJECT_NAME = ":service=UserService";

  public void setUserInfo(String userInfo) throws Exception;
  public String listAllUsers();

  public void addUser(String adminPassword,String userName, String password) throws
      Exception;

  public void modifyUserPassword(String userName, String oldPassword,String password1,String password2) throws Exception;

  public void deleteUser(String userName,String password) throws Exception ;
  /**
   * Unlike deleteUser, which takes the user's own password, this takes the administrator password.
   */
  public void deleteUserByAdmin(String adminPassword,String userName) throws Exception ;

  public boolean verifyUser(String userName,String password);
  public void stopAllServer(String userName, String password) throws
      Exception;
  public void stopAll(String userName, String password) throws
      Exception;

}
