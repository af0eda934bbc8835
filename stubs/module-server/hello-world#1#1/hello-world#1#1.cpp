#include <iostream>

int main()
{
    std::cout << "Hello, world!" << std::endl;
    for (int i = 1; i <= 5; i++)
        std::cout << i << std::endl;
    return 0;
}
