/*
 * The logged-in account as UserLoginManager stores it. equals and hashCode use only token and
 * email, so two users that differ only in id are equal.
 */
package info.done.nios4geotracker.master;

import java.io.Serializable;

public class User implements Serializable {

    public int id = 0;
    public String email;
    public String token;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        User user = (User) o;

        // Two null tokens count as equal.
        if (token != null ? !token.equals(user.token) : user.token != null) return false;
        return email != null ? email.equals(user.email) : user.email == null;

    }

    @Override
    public int hashCode() {
        int result = token != null ? token.hashCode() : 0;
        result = 31 * result + (email != null ? email.hashCode() : 0);
        return result;
    }
}
