package demo.two.ext;

public class TwoExt {
}
