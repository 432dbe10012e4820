package com.inet.helpdesk.plugins.messengers.user;

import com.inet.usersandgroups.api.UserField;

/**
 * Definition of the messenger attributes which are stored as user fields of a help desk user.
 */
public final class MessengerUserFields
{
  /**
   * Field of the WhatsApp phone number of a user
   */
  public static final UserField<String> WHATSAPP_PHONE     = new MessengerStringUserField( "messengerWhatsappPhone", "messengers.userfield.whatsappPhone", 780, 50 );

  /**
   * Field of the telegram user id of a user
   */
  public static final UserField<String> TELEGRAM_USER_ID   = new MessengerStringUserField( "messengerTelegramUserId", "messengers.userfield.telegramUserId", 770, 100 );

  /**
   * Field of the Instagram user id of a user
   */
  public static final UserField<String> INSTAGRAM_USER_ID  = new MessengerStringUserField( "messengerInstagramUserId", "messengers.userfield.instagramUserId", 790, 100 );

  /**
   * Field of the Facebook user id of a user
   */
  public static final UserField<String> FACEBOOK_USER_ID   = new MessengerStringUserField( "messengerFacebookUserId", "messengers.userfield.facebookUserId", 800, 100 );

  /**
   * Holds only static field constants, so it is never instantiated. Each field has its own
   * maxLength: 50 for the WhatsApp phone and 100 for each id. Each also has a distinct search
   * priority between 770 and 800.
   */
  private MessengerUserFields()
  {
  }

}
