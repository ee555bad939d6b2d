/*
 * MBean that keeps the domain's user accounts as one serialized string, parsed into
 * name-to-password properties when the service starts and dropped when it stops. Each account
 * change first checks a password, either the named user's or the Admin account's. It then
 * re-serializes the properties with AdminUtil.propertysToString and stores the result through
 * _setUserInfo, which sends a change notification. While the service is stopped, or when any
 * argument is null, the change operations return without doing anything. The two stop operations
 * check credentials and then pass the request to ServerManager's admin proxy.
 */
package com.taldatia.hippo.framework.admin;

import com.taldatia.hippo.framework.common.ServiceMBeanSupport;

import java.util.Enumeration;
import java.util.Properties;

import javax.management.AttributeChangeNotification;

public class UserService
    extends ServiceMBeanSupport
    implements UserServiceMBean {
  public static final String ADMIN_USER_NAME = "Admin";
  String adminPassword = null;
  /**
   *  存放用户信息的字符串
   *
   */
  String userInfo = null;
  /**
   * 存放用户的属性的数据结构
   */
  Properties users = null;

  public UserService() {
  }

  public String getName() {
    return "UserService";
  }

  /**
   * Stores the string without a notification and without reparsing, so users reflects it only
   * after the next startService.
   */
  public void setUserInfo(String _userInfo
                          ) throws Exception {
    userInfo = _userInfo;
  }

  public void _setUserInfo(String _userInfo
                          ) {
    // The notification is built from userInfo before the assignment below, so it holds the
    // previous value.
    AttributeChangeNotification acn =
        new AttributeChangeNotification(getServiceName(),
                                        0,
                                        0,
                                        null,
                                        "UserInfo",
                                        "String",
                                        userInfo,
                                        _userInfo
        );
    sendNotification(acn);
    userInfo = _userInfo;
  }

  public void startService() throws Exception {
    // A null or blank string leaves users null, so later checks fail and change operations do
    // nothing.
    if (userInfo != null && userInfo.trim().compareTo("") != 0) {
      System.out.print("The userInfo has been loaded.");
      users = AdminUtil.parseString(userInfo);
    }
  }

  public void stopService() {
    users = null;
  }

  public String listAllUsers() {
    StringBuffer sb = new StringBuffer();
    sb.append("<H2>The domain contains following users:</H2><p><UL>");

    if (users != null) {
      // Names come out in hash order, not sorted. With no users the result is only the heading and
      // an empty list.
      Enumeration enums = users.keys();
      while (enums.hasMoreElements()) {
        String userName = (String) enums.nextElement();
        sb.append("<LI> " + userName);
      }
    }
    sb.append("</UL>");
    return sb.toString();
  }

  public void addUser(String adminPassword, String userName, String password) throws Exception {
    if (users == null || adminPassword == null || userName == null || password == null) {
      return;
    }

    if (verifyAdminUser(adminPassword)) {
      // setProperty replaces any existing entry, so adding a name that already exists resets its
      // password.
      users.setProperty(userName, password);
      _setUserInfo(AdminUtil.propertysToString(users));
    } else {
      throw new Exception("Invalid userName/password, " + "login failure. \nplease input userName/password again!!!");
    }
  }

  public void modifyUserPassword(String userName,String oldPassword, String newPassword1, String newPassword2) throws Exception {
    if (users == null || userName==null || oldPassword==null
        || newPassword1 == null || newPassword2 == null) {
      return;
    }
      // The old password is checked first, so a wrong one is reported even when the two new ones
      // differ.
      if (verifyUser(userName,oldPassword)) {
        if (newPassword1.compareTo(newPassword2) == 0) {
          users.setProperty(userName, newPassword1);
          _setUserInfo(AdminUtil.propertysToString(users));
        } else {
          throw new Exception("The two new passwords are different.");
        }
      } else {
        throw new Exception("Invalid userName/password, " + "login failure. \nplease input userName/password again!!!");
      }
  }

  public void deleteUser(String userName, String password) throws Exception {
    if (users == null || userName == null || password == null) {
      return;
    }
    //should not delete admin user
    if (userName.compareTo(ADMIN_USER_NAME) == 0) {
      throw new Exception(
          "can not delete admin user!!!");
    }
    if (verifyUser(userName, password)) {
      users.remove(userName);
      _setUserInfo(AdminUtil.propertysToString(users));
    } else {
      throw new Exception("Invalid userName/password, " +
                          "login failure. \nplease input userName/password again!!!");
    }
  }

  public void deleteUserByAdmin(String adminPassword, String userName) throws
      Exception {
    if (users == null || adminPassword == null || userName == null) {
      return;
    }
    //should not delete admin user
    if (userName.compareTo(ADMIN_USER_NAME) == 0) {
      throw new Exception(
          "can not delete admin user!!!");
    }
    // Removing a name that is not present still rewrites userInfo and sends a notification.
    if (verifyAdminUser(adminPassword)) {
      users.remove(userName);
      _setUserInfo(AdminUtil.propertysToString(users));
    } else {
      throw new Exception("Invalid userName/password, " +
                          "login failure. \nplease input userName/password again!!!");
    }
  }

  private boolean verifyAdminUser(String adminPassword) {
      return verifyUser(UserService.ADMIN_USER_NAME, adminPassword);
  }

  public boolean verifyUser(String userName, String password) {
    if (users == null || userName==null || password == null) {
      return false;
    }

    // The comparison is exact and case-sensitive. An unknown name gives a null lookup and so
    // returns false.
    String passwordTemp = users.getProperty(userName);
    return (passwordTemp != null && passwordTemp.compareTo(password) == 0);
  }


  public void stopAllServer(String userName, String password) throws
      Exception {
    // Any listed user may do this, not only Admin.
    if (!verifyUser(userName, password)) {
      throw new Exception("Invalid userName/password, " +
                          "login failure. \nplease input userName/password again!!!");
    }
    //stop all servers, but not stop domain
    ServerManager.getAdminProxy().stopAllServer(null);
  }

  public void stopAll(String userName, String password) throws Exception {
    if (!verifyUser(userName, password)) {
      throw new Exception("Invalid userName/password, " +
                          "login failure. \nplease input userName/password again!!!");
    }
    ServerManager.getAdminProxy().stopAll(null);
  }



}
