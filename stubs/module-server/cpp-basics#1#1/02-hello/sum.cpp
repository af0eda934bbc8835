#include <iostream>

int main()
{
    int a = 2, b = 3;
    std::cout << a << " + " << b << " = " << a + b << std::endl;
    return 0;
}
