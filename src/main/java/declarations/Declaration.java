package declarations;

import java.lang.reflect.Member;

/**
 * A declaration and the member that implements it: a Method, a Constructor, or null when it has
 * none.
 */
public final class Declaration {
    private final Member member;

    public Declaration(Member member) {
        this.member = member;
    }

    public Member getMember() {
        return this.member;
    }
}
