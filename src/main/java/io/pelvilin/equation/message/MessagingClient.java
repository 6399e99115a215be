/*
 * Callbacks for every change a user sees. Each method has an empty default body, so an
 * implementation overrides only the events it needs, and one that overrides nothing ignores every
 * change.
 */
package io.pelvilin.equation.message;

import io.pelvilin.clientdata.channel.ChannelRecord;
import io.pelvilin.clientdata.group.GroupRecord;
import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.equation.model.Call;
import io.pelvilin.equation.model.MessageRecord;
import io.pelvilin.equation.user.Account;
import io.pelvilin.equation.user.UserRecord;

/** Handed in by the library's caller; it hears of every change that a user sees. */
public interface MessagingClient {
    default void updateUser(UserRecord user) {}
    default void updateGroupRecord(GroupRecord group) {}
    default void setConfigProperty(String key, String value) {}
    default void updateProfile(UserRecord user) {}
    default void updateAccount(Account account) {}
    default void gotMessage(MessageRecord message) {}
    default void messageDeleted(MessageKey key) {}
    default void updateChannel(ChannelRecord channel) {}
    default void updateCall(Call call) {}
}
